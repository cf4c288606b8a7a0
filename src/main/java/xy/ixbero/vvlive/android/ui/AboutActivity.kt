/*
 * Shows an about screen: initContent inflates the layout and binds the views, and onCreate then
 * sets the title, the app name and the version name.
 */
package xy.ixbero.vvlive.android.ui

import android.os.Bundle
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import lib.core.app.info.AppUtils
import xy.ixbero.android.base.app.LifecycleActivity
import xy.ixbero.vvlive.android.R

class AboutActivity : LifecycleActivity() {

    override fun initContent() {
        setContentView(R.layout.layout_about)
        ButterKnife.bind(this)
    }

    @BindView(R.id.name)
    lateinit var name: TextView

    @BindView(R.id.version)
    lateinit var version: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "关于"

        // These lateinit views must already have been bound by initContent when this line runs.
        name.text = getText(R.string.app_name)
        version.text = AppUtils.getVersionName(this)
    }
}
