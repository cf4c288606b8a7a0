/*
 * Handles WeChat SDK callbacks through WxEntryBaseActivity and passes each response unchanged to
 * the base class.
 */
package xy.ixbero.vvlive.android.wxapi

import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import xy.ixbero.android.wxapi.WxEntryBaseActivity
import xy.ixbero.vvlive.android.service.AppComponentHolder

class WXEntryActivity : WxEntryBaseActivity() {
    override fun onResp(resp: BaseResp?) {
        super.onResp(resp)
    }

    /**
     * Gets the IWXAPI from AppComponentHolder.appc for the base class to use.
     */
    override fun getApi(): IWXAPI = AppComponentHolder.appc.getWxApi()
}
