/*
 * Holds the signed fields WxPay.pay copies into a PayReq; the Gson names bind lowercase JSON keys,
 * and each field defaults to an empty string.
 */
package xy.ixbero.android.wxpay

import com.google.gson.annotations.SerializedName

open class WxPayParams {
    @SerializedName("appid")
    var appId: String = ""
    @SerializedName("partnerid")
    var partnerId: String = ""
    @SerializedName("prepayid")
    var prepayId: String = ""

    @SerializedName("package")
    var packageValue: String = ""

    @SerializedName("noncestr")
    var nonceStr: String = ""

    @SerializedName("timestamp")
    var timestamp: String = ""

    @SerializedName("sign")
    var sign: String = ""
}
