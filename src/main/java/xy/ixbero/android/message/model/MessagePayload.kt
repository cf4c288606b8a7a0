/*
 * Parses a custom message's JSON into seq, type and a still-raw data element, and converts that
 * element to a caller-chosen class only on first request. Malformed or non-object input does not
 * throw; it yields a payload with seq and type at -1 and no data. parse never fills groupId.
 * getDataAs stores the converted object back in data, so a later call with the same class returns
 * it directly, while a call with another class throws PayloadException.
 */
package xy.ixbero.android.message.model

import app.json.JsonUtils
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName

open class MessagePayload : BaseMessage() {

    @SerializedName("type")
    var type = -1

    @SerializedName("data")
    var data: Any? = null

    @SerializedName("groupId")
    var groupId: String? = null

    /**
     * Transient keeps the raw element out of Gson serialization of the payload.
     */
    @Transient
    protected var rawData: JsonElement? = null

    fun <T> getDataAs(t: Class<T>): T? {
        if (t.isInstance(data)) {
            return data as T?
        }
        if (data != null) {
            throw PayloadException("data is no a instance of $t", null)
        } else if (rawData == null) {
            throw PayloadException("data is empty", null)
        }

        // The check is repeated under the lock, so two threads that both pass the first check
        // convert rawData only once.
        synchronized(this) {
            if (t.isInstance(data)) {
                return data as T?
            }
            // After this assignment rawData is no longer consulted, because data is non-null from
            // now on.
            data = JsonUtils.getGson().fromJson<T>(rawData, t)
            return data as T?
        }
    }

    companion object {
        private val jsonParser = JsonParser()

        fun parse(json: String): MessagePayload {
            val payload = MessagePayload()
            val dataElement: JsonElement? = try {
                jsonParser.parse(json)
            }catch (e: Exception){
                null
            }

            if (dataElement != null && dataElement.isJsonObject) {
                val obj = dataElement.asJsonObject

                var tmp = obj["seq"]
                if (tmp != null && !tmp.isJsonNull) {
                    // asInt throws on a non-numeric value, and that exception is not caught here.
                    payload.seq = tmp.asInt
                }

                tmp = obj["type"]
                if (tmp != null && !tmp.isJsonNull) {
                    payload.type = tmp.asInt
                }

                tmp = obj["data"]
                if (tmp != null && !tmp.isJsonNull) {
                    payload.rawData = tmp
                }
            }
            return payload
        }
    }
}
