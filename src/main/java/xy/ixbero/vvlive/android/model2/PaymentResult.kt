/*
 * Gson model for the reply to a payment request. Each payment channel or result comes in its own
 * nullable field, which stays null when its key is absent.
 */
package xy.ixbero.vvlive.android.model2

import com.google.gson.annotations.SerializedName
import xy.ixbero.android.wxpay.WxPayParams

class PaymentResult {
    @SerializedName("alipay_payinfo")
    var alipayPayInfo: AlipayPayInfo? = null
        private set

    /**
     * Holds only the order info string read from orderinfo.
     */
    class AlipayPayInfo {
        @SerializedName("orderinfo")
        var orderInfo: String? = null
            private set
    }

    @SerializedName("wechat_payinfo")
    var wechatPayInfo: WechatPayInfo? = null
        private set

    /**
     * This takes all its fields from WxPayParams and adds none.
     */
    class WechatPayInfo : WxPayParams()

    @SerializedName("balance_result")
    var balanceResult: BalanceResult? = null
        private set

    class BalanceResult

    @SerializedName("income_result")
    var incomeResult: IncomeResult? = null
        private set

    class IncomeResult

    /**
     * This is read as a RechargeLimit from the charmticket_result key.
     */
    @SerializedName("charmticket_result")
    var charmTicketResult: RechargeLimit? = null
        private set
}
