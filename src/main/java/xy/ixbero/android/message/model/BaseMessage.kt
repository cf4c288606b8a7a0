/*
 * Holds a Gson-mapped sequence number; only positive values count as set.
 */
package xy.ixbero.android.message.model

import com.google.gson.annotations.SerializedName

open class BaseMessage {

    @SerializedName("seq")
    var seq = -1

    fun hasSeq(): Boolean {
        return seq > 0
    }
}
