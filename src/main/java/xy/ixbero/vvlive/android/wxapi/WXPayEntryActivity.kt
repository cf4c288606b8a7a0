/*
 * Handles WeChat pay-result callbacks and hands onResp unchanged to WxEntryBaseActivity, as
 * WXEntryActivity does.
 */
package xy.ixbero.vvlive.android.wxapi

import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import xy.ixbero.android.wxapi.WxEntryBaseActivity
import xy.ixbero.vvlive.android.service.AppComponentHolder

class WXPayEntryActivity : WxEntryBaseActivity() {
    override fun onResp(resp: BaseResp?) {
        super.onResp(resp)
    }

    /**
     * Gets the IWXAPI through the same AppComponentHolder call as WXEntryActivity.
     */
    override fun getApi(): IWXAPI = AppComponentHolder.appc.getWxApi()
}
