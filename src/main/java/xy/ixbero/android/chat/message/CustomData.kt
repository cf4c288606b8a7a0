/*
 * Gson-mapped root of a custom message's JSON payload, holding content and action objects that
 * stay null when their keys are missing.
 */
package xy.ixbero.android.chat.message

import com.google.gson.annotations.SerializedName

data class CustomData(
        @SerializedName("content") val content: CustomContent? = null,
        @SerializedName("action") val action: CustomAction? = null
) {
    override fun toString(): String {
        return "CustomData(content=${content}, action=${action})"
    }
}
