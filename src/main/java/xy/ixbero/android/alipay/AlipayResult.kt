/*
 * Holds the three values an Alipay payment returns, with Gson names matching the map keys
 * Alipay.pay reads; only resultStatus decides success.
 */
package xy.ixbero.android.alipay

import com.google.gson.annotations.SerializedName

data class AlipayResult(
        @SerializedName("memo")
        val memo: String = "",
        @SerializedName("result")
        val result: String = "",
        @SerializedName("resultStatus")
        val resultStatus: String = ""
) {
    /**
     * Only the exact string "9000" is success; an empty or any other status is not.
     */
    fun isSuccess(): Boolean = "9000" == resultStatus
}
