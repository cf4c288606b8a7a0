/*
 * Base for the activity WeChat calls back into: a subclass supplies the IWXAPI, and every intent,
 * whether it arrives at creation or on reuse, goes to that api, which calls onReq or onResp.
 * onResp turns auth and pay responses into RxBus events that WxAuthHelper.login and WxPay.pay are
 * waiting for, then finishes the activity.
 */
package xy.ixbero.android.wxapi

import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import xy.ixbero.android.base.app.LifecycleActivity
import xy.ixbero.android.wxpay.WxPayResult
import xy.ixbero.android.util.Logger
import xy.ixbero.android.util.RxBus
import xy.ixbero.android.social.WxAuthResult

abstract class WxEntryBaseActivity : LifecycleActivity(), IWXAPIEventHandler {
    override fun initContent() {
        // do nothing
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getApi().handleIntent(intent, this)
        if (Logger.isLogEnabled()) {
            Logger.getDefault().debug("handle wxapi $intent")
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls return this one rather than the
        // intent the activity was created with.
        setIntent(intent)
        getApi().handleIntent(intent, this)
    }

    override fun onResp(resp: BaseResp?) {
        if (Logger.isLogEnabled()) {
            Logger.getDefault().debug("weixin resp $resp")
        }
        if (resp == null) {
            finish()
        } else {
            // A response that is neither SendAuth nor pay posts nothing but still closes the
            // activity, leaving any listener on RxBus without a reply.
            when {
                resp is SendAuth.Resp -> RxBus.instance.post(WxAuthResult(resp))
                resp.type == ConstantsAPI.COMMAND_PAY_BY_WX -> RxBus.instance.post(WxPayResult(resp, resp.errCode))
            }
            finish()
        }
    }

    /**
     * Requests from WeChat are only logged; no event is posted and the activity is not finished
     * here.
     */
    override fun onReq(req: BaseReq?) {
        if (Logger.isLogEnabled()) {
            Logger.getDefault().debug("weixin req $req")
        }
    }

    abstract fun getApi(): IWXAPI
}
