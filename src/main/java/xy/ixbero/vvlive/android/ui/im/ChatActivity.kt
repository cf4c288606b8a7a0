/*
 * Opens a chat for the conversation id read from ObjectCache under "imcId". It picks
 * SystemChatFragment for system peers and ChatFragment otherwise, wires a ChatPresenter to it and
 * shows it as the whole content view. It broadcasts a close request tagged with its own hashCode
 * and ignores requests carrying that tag.
 */
package xy.ixbero.vvlive.android.ui.im

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.base.app.LifecycleActivity
import xy.ixbero.android.base.app.applyStatusBarPadding
import xy.ixbero.android.util.ObjectCache

class ChatActivity : LifecycleActivity() {

    override fun initContent() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without an id the activity finishes, and onCreate returns before any fragment is added.
        val imcId = (ObjectCache.getInstance().get("imcId") as? String) ?: run {
            finish()
            return
        }

        ObjectCache.getInstance().put("imcId", imcId);
        val chatView: ChatContract.ChatView = if (PeerClassifier.isSystemPeer(imcId))
            SystemChatFragment() else ChatFragment()
        ChatPresenter(chatView)

        // The cast requires both fragment types to be LazyFragment; commitNow applies the
        // replacement synchronously.
        supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, chatView as LazyFragment)
                .commitNow()

        applyStatusBarPadding()
        sendCloseBroadcast(hashCode(), 1)
    }

    override fun onResume() {
        super.onResume()
        val rootView = findViewById<View>(android.R.id.content)
        val content = (rootView as? ViewGroup)?.getChildAt(0)
        content?.fitsSystemWindows = true
    }

    override fun onCloseRequested(level: Int, arg: Int) {
        // Skipping its own tag keeps the broadcast sent in onCreate from closing this activity.
        if (level != hashCode()) {
            super.onCloseRequested(level, arg)
        }
    }

}
