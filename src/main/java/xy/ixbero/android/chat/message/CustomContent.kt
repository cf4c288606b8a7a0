/*
 * Gson-mapped content of a custom message: title, body, template number and string data list, each
 * defaulting to empty or zero when absent.
 */
package xy.ixbero.android.chat.message

import com.google.gson.annotations.SerializedName

data class CustomContent(
        @SerializedName("title") val title: String = "",
        @SerializedName("body") val body: String = "",
        @SerializedName("template") val template: Int = 0,
        @SerializedName("data") val data: List<String> = emptyList()
) {
    override fun toString(): String {
        return "CustomContent(title=${title}, body=${body}, type=${template}, data=${data})"
    }
}
