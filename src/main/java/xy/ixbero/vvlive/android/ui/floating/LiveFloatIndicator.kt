/*
 * Live-call float button: a view inflated lazily from layout_live_float that opens the live screen
 * when clicked. It keeps the default shouldShow, so every show removes the view and adds it again.
 */
package xy.ixbero.vvlive.android.ui.floating

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.service.LiveCallManager

/**
 * 直播悬浮窗
 */
class LiveFloatIndicator(context: Context) : FloatIndicator(context) {

    private val rootView: View by lazy {
        LayoutInflater.from(context).inflate(
            R.layout.layout_live_float,
            null,
            false
        ).also {
            bindClickListener(it)
        }
    }

    private fun bindClickListener(rootView: View) {
        // Guarded so the listener is bound only once. It also sets active on first inflation,
        // which detachView requires before it removes the view.
        if (!active) {
            active = true
            rootView.setOnClickListener(this)
        }
    }

    override fun getView(): View = rootView

    override fun detachView() {
        if (active) {
            val rootView = getView()
            rootView.parent?.let {
                if (it is ViewGroup) it.removeView(rootView)
            }
        }
    }

    override fun onClick(v: View?) {
        LiveCallManager.openLiveActivity()
    }

}
