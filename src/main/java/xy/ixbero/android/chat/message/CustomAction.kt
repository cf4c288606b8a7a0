/*
 * Gson-mapped action of a custom message: a type code, a call-to-action text and a list of string
 * arguments.
 */
package xy.ixbero.android.chat.message

import com.google.gson.annotations.SerializedName

data class CustomAction(
        @SerializedName("actiontype") val type: Int = 0,
        @SerializedName("calltoaction") val text: String = "",
        @SerializedName("data") val data: List<String> = emptyList()
) {
    val firstData: String
        get() = getDataAt(0)

    val secondData: String
        get() = getDataAt(1)

    /**
     * Out-of-range indices, negatives included, yield an empty string; with two entries,
     * getDataAt(2) returns "".
     */
    fun getDataAt(i: Int): String = if (i in 0..data.size - 1) data[i] else ""

    override fun toString(): String {
        return "CustomAction(type=${type}, text=${text}, data=${data})"
    }
}
