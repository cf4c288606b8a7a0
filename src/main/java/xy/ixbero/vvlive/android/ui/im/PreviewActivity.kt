/*
 * Opens a full-screen image preview for one local path, one online URL or a list of URLs. The
 * start helpers put the paths and list position into the process-wide ObjectCache, so each put
 * must happen before startActivity. The intent carries only flags. onCreate uses the list flag to
 * pick the list fragment or the single-image fragment, and passes all intent extras to that
 * fragment as its arguments.
 */
package xy.ixbero.vvlive.android.ui.im

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import org.jetbrains.anko.intentFor
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.base.app.LifecycleActivity
import xy.ixbero.android.base.app.setStatusBarTransparent
import xy.ixbero.android.util.ObjectCache

class PreviewActivity : LifecycleActivity() {

    companion object {

        /**
         * The private setter keeps this key fixed at "isList" for callers and readers.
         */
        var isListKey = "isList"
            private set

        /**
         * The same cache key is used for local and online paths, so a new call replaces the last
         * path.
         */
        fun startPreview(context: Context, imagePath: String, showOk: Boolean = true) {
            ObjectCache.getInstance().put("mediaPath", imagePath)
            val intent = context.intentFor<PreviewActivity>()
            // Android needs FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
            // is not an Activity, such as an application or service context.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // The extra is written only when it is false, so with showOk true the fragment finds
            // no showOk entry.
            if (!showOk) {
                intent.putExtra("showOk", showOk)
            }
            context.startActivity(intent)
        }

        fun startOnlinePreview(context: Context, url: String, showOk: Boolean) {
            ObjectCache.getInstance().put("mediaPath", url)
            val intent = context.intentFor<PreviewActivity>()
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            if (!showOk) {
                intent.putExtra("showOk", showOk)
            }
            intent.putExtra("isOnlineUrl", true)
            context.startActivity(intent)
        }

        /**
         * A list preview always marks its items as online URLs and never asks for the OK button.
         * The start index travels through the cache with the list.
         */
        fun startPreviewList(context: Context, urls: List<String>, position: Int) {
            ObjectCache.getInstance().put("mediaPathList", urls)
            val intent = context.intentFor<PreviewActivity>()
            intent.putExtra(isListKey, true)
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            intent.putExtra("showOk", false)
            intent.putExtra("isOnlineUrl", true)
            ObjectCache.getInstance().put("mediaPosition", position)
            context.startActivity(intent)
        }

    }

    override fun initContent() {
        setStatusBarTransparent()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val fragment: LazyFragment
        if (intent != null && intent.getBooleanExtra(isListKey, false)) {
            fragment = ImageListPreviewFragment()
        } else {
            fragment = ImagePreviewFragment()
        }
        if (intent != null) {
            fragment.arguments = intent.extras
        }
        // replace keeps a single preview fragment even when onCreate runs again after recreation.
        // commitAllowingStateLoss stops the commit from throwing if state was already saved.
        supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commitAllowingStateLoss()
    }

}
