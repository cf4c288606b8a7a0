/*
 * Gson model of a service order extending Transaction2, with prices, a timestamp for each step,
 * the two parties and status codes. effectivePrice and totalAmount derive the charge from price,
 * discountedPrice, quantity and amount. isCompleted combines orderStatus with commentStatus.
 */
package xy.ixbero.vvlive.android.model2

import com.google.gson.annotations.SerializedName

class ServiceOrder : Transaction2() {
    /** 单价 */
    @SerializedName("price")
    var price: Int = 0
        private set

    @SerializedName("discountedprice")
    private var discountedPrice: Int = 0

    @SerializedName("quantity")
    var quantity: Int = 0
        private set

    /** 总价 */
    @SerializedName("amount")
    var amount: Int = 0
        private set

    /** 支付时间 */
    @SerializedName("paytime")
    var payTime: Long = 0
        private set

    /** 取消时间 */
    @SerializedName("canceltime")
    var cancelTime: Long = 0
        private set

    /** 确认接单时间 */
    @SerializedName("confirmtime")
    var confirmTime: Long = 0
        private set

    /** 请求开始服务时间 */
    @SerializedName("requeststarttime")
    var requestStartTime: Long = 0
        private set

    /** 服务开始时间 */
    @SerializedName("servicestarttime")
    var serviceStartTime: Long = 0
        private set

    /** 服务结束时间 */
    @SerializedName("serviceendtime")
    var serviceEndTime: Long = 0
        private set

    /** 退款申请时间 */
    @SerializedName("reqrefundtime")
    var reqRefundTime: Long = 0
        private set

    /** 退款完成时间 */
    @SerializedName("confirmrefundtime")
    var confirmRefundTime: Long = 0
        private set

    @SerializedName("addordercount")
    var addOrderCount: Int = 0
        private set

    @SerializedName("coupondiscount")
    var couponDiscount: Int = 0
        private set

    /** 交易总金额 */
    @SerializedName("transactionamount")
    var transactionAmount: Int = 0
        private set

    @SerializedName("type")
    var type: Category? = null
        private set

    @SerializedName("customer")
    var customer: User? = null
        private set

    @SerializedName("server")
    var server: User? = null
        private set

    @SerializedName("parentid")
    private var parentId = ""

    @SerializedName("orderstatus")
    var orderStatus = -1
        private set

    @SerializedName("service_id")
    var serviceId = ""
        private set

    @SerializedName("servicetime")
    var serviceTime = ""
        private set

    // Comment

    @SerializedName("comment")
    var comment = ""
        private set
    @SerializedName("commentstatus")
    private var commentStatus = -1

    fun setCommentStatus(commentStatus: Int) {
        this.commentStatus = commentStatus
    }

    val effectivePrice: Int
        get() = if (discountedPrice == price || discountedPrice < 0) price else discountedPrice

    val totalAmount: Int
        get() = if (amount <= 0) quantity * effectivePrice else amount

    fun isCompleted(): Boolean {
        // Requires final status 100 and commentStatus 0; any other comment status, including the
        // default -1, counts as not completed.
        return orderStatus == 100 && commentStatus == 0
    }

    fun hasCoupon(): Boolean {
        return couponDiscount > 0
    }

    fun hasParentId(): Boolean = parentId.isNotEmpty()
}
