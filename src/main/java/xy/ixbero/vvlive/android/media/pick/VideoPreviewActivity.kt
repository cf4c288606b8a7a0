/*
 * Hosts one VideoPreviewFragment under a toolbar, with an OK view that forwards clicks to the
 * fragment's selectVideo. initContent looks up the views. checkLaunchAllowed clears the window
 * background and darkens the status bar before deferring to the base class. The base context is
 * wrapped in AppContextWrapper.
 */
package xy.ixbero.vvlive.android.media.pick

import android.content.Context
import android.os.Build
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.FrameLayout
import xy.ixbero.android.base.app.SingleFragmentActivity
import xy.ixbero.vvlive.android.R

class VideoPreviewActivity : SingleFragmentActivity() {

    override fun isResumeEnabled(): Boolean = false

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppContextWrapper(newBase))
    }

    lateinit var container: FrameLayout
    lateinit var toolbar: Toolbar
    lateinit var selectionOk: View

    override fun initContent() {
        setContentView(R.layout.layout_video_preview_container)
        container = findViewById(R.id.container) as FrameLayout
        toolbar = findViewById(R.id.toolbar) as Toolbar
        selectionOk = findViewById(R.id.ok)
        // The cast relies on the hosted fragment being the one that createFragment returns.
        selectionOk.setOnClickListener { (fragment as VideoPreviewFragment).selectVideo(it) }
        setSupportActionBar(toolbar)
        // Raises the toolbar so it draws above the fragment container.
        bringToolbarToFront()
    }

    override fun getContainerId(): Int = R.id.container

    override fun checkLaunchAllowed(): Boolean {
        val window = window
        if (window != null) {
            window.setBackgroundDrawable(null)
            // statusBarColor exists only from API 21, so older devices keep the default status
            // bar.
            if (Build.VERSION.SDK_INT >= 21) {
                window.statusBarColor = ResourcesCompat.getColor(resources, R.color.windowBackgroundDark, null)
            }
        }
        return super.checkLaunchAllowed()
    }

    override fun createFragment(): VideoPreviewFragment {
        return VideoPreviewFragment()
    }

    fun bringToolbarToFront() {
        toolbar.bringToFront()
    }

}
