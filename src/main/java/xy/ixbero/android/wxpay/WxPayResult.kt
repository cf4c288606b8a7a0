/*
 * Wraps a WeChat pay response posted on RxBus by WxEntryBaseActivity; success is fixed when the
 * object is built, as errCode equal to ERR_OK.
 */
package xy.ixbero.android.wxpay

import com.tencent.mm.opensdk.modelbase.BaseResp

class WxPayResult(private val resp: BaseResp, val errCode: Int) {
    private val success: Boolean
    private val cancelled: Boolean

    init {
        success = errCode == BaseResp.ErrCode.ERR_OK
        cancelled = errCode == BaseResp.ErrCode.ERR_USER_CANCEL
    }

    fun isSuccess(): Boolean = success
}
