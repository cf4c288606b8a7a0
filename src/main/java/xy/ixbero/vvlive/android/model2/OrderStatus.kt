/*
 * Static helpers for order status codes: 0 awaits payment, 10 to 99 are in progress, 100 to 102
 * are final, and 101 and 102 are cancel or refund. getStatusText picks the liver or customer
 * wording by role, and both tables share the same codes and the same fallback text.
 */
package xy.ixbero.vvlive.android.model2

import com.google.gson.annotations.SerializedName
import xy.ixbero.vvlive.android.message.Role

class OrderStatus {
    companion object StatusHelper {
        /**
         * A companion-level field that starts at -1.
         */
        @JvmField
        @SerializedName("orderstatus")
        var defaultStatus = -1

        fun isFinalStatus(status: Int): Boolean {
            return status == 100 || status == 101 || status == 102
        }

        fun isInProgress(status: Int): Boolean {
            // Covers every code from 10 to 99, including the refusal codes 25, 35 and 59.
            return status in 10..99
        }

        fun isCancelOrRefund(status: Int): Boolean {
            return status == 101 || status == 102
        }

        fun getStatusText(status: Int, userRole: Role): String {
            // Any role other than Role.Liver gets the customer wording.
            return if (userRole == Role.Liver) {
                getLiverStatusText(status)
            }
            else {
                getCustomerStatusText(status)
            }
        }

        fun getCustomerStatusText(status: Int): String {
            // Customer-side phrasing of the shared codes, e.g. 10 reads as waiting for the other
            // party to accept.
            val statusText: String = when (status) {
                0 -> "待支付"
                10 -> "等待对方接单"
                20 -> "对方已接单"
                25 -> "已拒绝"
                30 -> "希望开始服务"
                35 -> "您拒绝开始服务"
                40 -> "服务中"
                50 -> "申请退款"
                55 -> "已同意退款"
                59 -> "拒绝退款"
                100 -> "完成"
                101 -> "已取消"
                102 -> "已退款"
                else -> "Ahooo!"
            }
            return statusText
        }

        fun getLiverStatusText(status: Int): String {
            // Unlisted codes, including the ServiceOrder default of -1, fall through to the same
            // fallback as the customer table.
            val statusText: String = when (status) {
                0 -> "待支付"
                10 -> "希望您接单"
                20 -> "已接单"
                25 -> "已拒绝"
                30 -> "请求开始服务"
                35 -> "拒绝现在开始服务"
                40 -> "服务中"
                50 -> "对方申请退款"
                55 -> "已同意退款"
                59 -> "拒绝退款"
                100 -> "完成"
                101 -> "已取消"
                102 -> "已退款"
                else -> "Ahooo!"
            }
            return statusText
        }

    }
}
