/*
 * Exposes methods to JavaScript in a WebView through @JavascriptInterface: pages can post action
 * keys on RxBus, read the user token and a fixed set of property values, and ask the hosting
 * activity to share, toggle its title bar, close or go back. attachActivity must be called before
 * any activity-dependent call can do anything; until then those calls return silently. The
 * activity is held weakly, so after it has been collected they also do nothing. Close, back and
 * share work is wrapped in small Runnable tasks and posted with runOnUiThread, since JavaScript
 * interface calls arrive off the UI thread.
 */
package xy.ixbero.vvlive.android.service

import android.app.Activity
import android.os.Build
import android.webkit.JavascriptInterface
import java.lang.ref.WeakReference
import xy.ixbero.android.base.app.JsBridge
import xy.ixbero.android.base.app.Keys
import xy.ixbero.android.base.app.WebActivity
import xy.ixbero.android.cache.IdentityCache
import xy.ixbero.android.util.Logger
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.auth.HeaderInterceptor
import xy.ixbero.vvlive.android.ui.ShareAdapter
import xy.ixbero.vvlive.android.ui.ShareBean
import xy.ixbero.vvlive.android.ui.WebInAppActivity
import app.json.JsonUtils

class AppJsBridge(private val userInfo:HeaderInterceptor.HeaderProvider?) : JsBridge{

    /**
     * Null until attachActivity; weak so the bridge does not keep the activity from being
     * collected.
     */
    private var activityRef:WeakReference<Activity>?=null

    override fun attachActivity(activity: Activity) {
        activityRef= WeakReference(activity)
    }

    @JavascriptInterface
    override fun doAction(action: String?) {
        // Null and empty actions are dropped; any other string is wrapped as a Keys.Key and posted
        // on RxBus to whatever subscribers listen for it.
        if(action?.isNotEmpty() == true){
            RxBus.instance.post(Keys.Key(action))
        }
    }

    @JavascriptInterface
    fun getUserToken():String?{
        return userInfo?.token
    }

    @JavascriptInterface
    fun getProperties(key:String):String?{
        // Short keys map to values: "plt" is fixed, "sv" is the SDK level as text, e.g. "29"; the
        // rest come from the provider or IdentityCache. Unknown keys, or a missing provider, give
        // null.
        return when (key) {
            "plt" -> "android"
            "sv" -> Build.VERSION.SDK_INT.toString()
            "lg" -> userInfo?.loginGroup
            "lt" -> userInfo?.loginType
            "ud" -> IdentityCache.instance.resolveUuid(AppComponentHolder.appc.getContext())
            "v" -> userInfo?.version
            "ci" -> userInfo?.channelId
            else -> null
        }
    }

    @JavascriptInterface
    fun sharePage(content:String){
        if(Logger.isLogEnabled()){
            Logger.getDefault().debug("content $content")
        }
        // The content is parsed as JSON into a ShareBean; if that yields null or the activity is
        // gone, nothing is shown.
        val shareBean=JsonUtils.fromJson(content,ShareBean::class.java)
        shareBean?.let {
            activityRef?.get()?.let { activity->
                val task= ShareTask(activity,it)
                activity.runOnUiThread(task)
            }
        }
    }

    @JavascriptInterface
    fun setTitlebar(showOrNot: Boolean){
        val activity=activityRef?.get()
        // Only a WebInAppActivity has this title bar; any other activity ignores the call.
        if(activity is WebInAppActivity){
            activity.setTitlebar(showOrNot)
        }
    }

    @JavascriptInterface
    fun close(){
        activityRef?.get()?.let { activity->
            val task= CloseTask(activity)
            activity.runOnUiThread(task)
        }
    }

    @JavascriptInterface
    fun goBack(){
        activityRef?.get()?.let { activity->
            if(activity is WebActivity){
                val task= GoBackTask(activity)
                activity.runOnUiThread(task)
            }
        }
    }

    private class CloseTask(private val activity: Activity):Runnable{
        override fun run() {
            activity.finish()
        }

    }

    /**
     * Created only after the WebActivity check in goBack, which the cast depends on.
     */
    private class GoBackTask(private val activity: Activity):Runnable{
        override fun run() {
            (activity as WebActivity).goBack()
        }

    }

    /**
     * Builds the share dialog on the UI thread from the parsed bean.
     */
    private class ShareTask(private val activity: Activity,private val shareBean: ShareBean):Runnable{
        override fun run() {
            val adapter= ShareAdapter(activity,shareBean)
            adapter.showDialog()
        }

    }
}
