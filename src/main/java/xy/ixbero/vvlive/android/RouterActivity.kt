/*
 * Handles an incoming link and closes itself at once without showing content. When the link's last
 * path segment is empty or "p", its "data" query parameter is Base64-decoded to UTF-8 JSON. With
 * no stored user the splash screen opens and the action is dropped; otherwise the JSON is parsed
 * into a CustomAction and handed to the push-action handler.
 */
package xy.ixbero.vvlive.android

import android.content.Intent
import android.os.Bundle
import app.json.JsonUtils
import okio.ByteString
import org.jetbrains.anko.intentFor
import xy.ixbero.android.base.app.LifecycleActivity
import xy.ixbero.android.chat.message.CustomAction
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.SplashActivity
import xy.ixbero.vvlive.android.user.UserManager

class RouterActivity : LifecycleActivity() {
    override fun checkLaunchAllowed(): Boolean {
        // Stat reporting is started before the base launch check runs, whatever that check
        // returns.
        AppComponentHolder.appc.getStatReporter().initMta()
        return super.checkLaunchAllowed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent(intent)
        // finish runs right after handling, whichever path handleIntent took, including its early
        // returns.
        finish()
    }

    private fun handleIntent(intent: Intent?) {
        intent ?: return
        val uri = intent.data
        uri ?: return
        val path = uri.lastPathSegment
        if (path.isNullOrEmpty() || path == "p") {
            val action = uri.getQueryParameter("data")
            if (!action.isNullOrEmpty()) {
                // the "data" parameter is decoded into the serialized action
                val actionContent = ByteString.decodeBase64(action)?.utf8()
                if (!actionContent.isNullOrEmpty()) {
                    if (UserManager.instance.user == null) {
                        startActivity(intentFor<SplashActivity>())
                    } else {
                        val customAction = JsonUtils.fromJson(actionContent, CustomAction::class.java)
                        if (customAction != null) {
                            AppComponentHolder.appc.getPushAction().tryHandle(this, customAction)
                        }
                    }
                }
            }
        }
    }

    /**
     * Left empty because this activity finishes in onCreate and never shows a layout.
     */
    override fun initContent() {
    }
}
