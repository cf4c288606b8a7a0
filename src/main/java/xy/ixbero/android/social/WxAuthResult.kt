/*
 * Holds the WeChat SDK authorization response passed back to callers.
 */
package xy.ixbero.android.social

import com.tencent.mm.opensdk.modelmsg.SendAuth

class WxAuthResult(
    val resp: SendAuth.Resp
)
