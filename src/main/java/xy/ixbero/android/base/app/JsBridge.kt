/*
 * Contract for an object bound to an Activity whose doAction can be called from JavaScript, plus a
 * provider that hands it out.
 */
package xy.ixbero.android.base.app

import android.app.Activity
import android.webkit.JavascriptInterface

interface JsBridge {

    fun attachActivity(activity: Activity)

    @JavascriptInterface
    fun doAction(name: String?)

    interface BridgeProvider {

        fun getBridge(): JsBridge
    }

}
