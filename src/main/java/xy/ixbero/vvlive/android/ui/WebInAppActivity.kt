/*
 * Shows a web page inside the app with a toolbar, pull-to-refresh and sharing, building on
 * WebActivity's page handling. start passes the URL and title as extras under the companion keys,
 * and initData stores the API token as a cookie. A refresh reloads the page and onUrlLoaded stops
 * the spinner, while the share button and menu send the current page's title and URL on to
 * sharing.
 */
package xy.ixbero.vvlive.android.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebView
import android.widget.ImageButton
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import xy.ixbero.android.base.app.WebActivity
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.social.qq.QqLoginManager
import xy.ixbero.android.wxapi.WxAuthHelper
import xy.ixbero.android.util.Logger
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.view.loadingstate.SwipeRefreshLoadingStateLayout

/**
 * 应用内网页
 */
class WebInAppActivity : WebActivity(), SwipeRefreshLayout.OnRefreshListener {

    private lateinit var refresher: SwipeRefreshLoadingStateLayout
    private var titlebar: View? = null
    private lateinit var container: ViewGroup

    companion object {
        private var JAVASCRIPT_APP_OBJ = "doInApp"
        private var urlKey = "url"
        private var titleKey = "title"

        /**
         * Exposes the extra keys so code reading the intent uses the same names as start.
         */
        fun getUrlKey() = urlKey
        fun getTitleKey() = titleKey

        fun start(context: Context, url: String, title: String, newTask: Boolean) {
            val intent = Intent(context, WebInAppActivity::class.java)
            intent.putExtra(getUrlKey(), url)
            intent.putExtra(getTitleKey(), title)
            // CLEAR_TASK only takes effect together with NEW_TASK, so both are set to open the
            // page as the root of a fresh task.
            if (newTask) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    /**
     * The share button reads the page title and URL when clicked, so it shares whichever page is
     * showing then.
     */
    override fun setLayout() {
        setContentView(R.layout.layout_web)
        container = findViewById(R.id.container) as ViewGroup
        titlebar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(titlebar as Toolbar)
        val shareButton = findViewById(R.id.shareButton) as ImageButton
        shareButton.setOnClickListener {
            val shareBean = ShareBean(mWeb.title, url = mWeb.url)
            ShareAdapter(this, shareBean).showDialog()
        }
    }

    /**
     * Posts the change to the UI thread so it can be called from any thread, and relays out the
     * container so content takes the freed space; it does nothing before setLayout has found the
     * toolbar.
     */
    fun setTitlebar(visible: Boolean) {
        titlebar?.let {
            runOnUiThread {
                it.visibility = if (visible) View.VISIBLE else View.GONE
                container.requestLayout()
            }
        }
    }

    /**
     * Makes this activity the pull-to-refresh handler, with the spinner in the primary color.
     */
    override fun initContent() {
        super.initContent()
        refresher = findViewById(R.id.refresh)

        refresher.setColorSchemeColors(ContextCompat.getColor(this, R.color.colorPrimary))
        refresher.setOnRefreshListener(this)
    }

    /**
     * Reloads the page; the spinner stays until onUrlLoaded clears it.
     */
    override fun onRefresh() {
        reloading()
    }

    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        // Before Lollipop, CookieSyncManager must exist before cookies are set, and a sync
        // persists them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(AppComponentHolder.appc.getContext())
        }
        val instance = CookieManager.getInstance()
        instance.setAcceptCookie(true)

        // A missing or empty token still sets the cookie, with an empty value, so any earlier
        // token is replaced.
        AppComponentHolder.appc.getApiBinding().token.let {
            if (it.isNullOrEmpty())
                instance.setCookie(".web.example", "token=")
            else
                instance.setCookie(".web.example", "token=" + it)
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().sync()
        }
    }

    override fun onResume() {
        super.onResume()
        // Pre-Lollipop cookie syncing runs only while the activity is in the foreground and is
        // stopped again in onPause.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().startSync()
        }
    }

    override fun onPause() {
        super.onPause()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().stopSync()
        }
    }

    override fun onUrlLoaded(view: WebView, url: String) {
        super.onUrlLoaded(view, url)
        if (refresher.isRefreshing) {
            refresher.isRefreshing = false
        }
    }

    /**
     * One tap sends the page to all four targets in turn: WeChat chat, WeChat timeline, QQ, then
     * Qzone.
     */
    fun onMenuItemClick(item: MenuItem): Boolean {
        shareToWeChat(SendMessageToWX.Req.WXSceneSession)
        shareToWeChat(SendMessageToWX.Req.WXSceneTimeline)
        shareToQq()
        shareToQzone()
        return true
    }

    /**
     * The API is handed to WxAuthHelper before each request; scene picks chat or timeline.
     */
    private fun shareToWeChat(scene: Int) {
        AppComponentHolder.appc.getWxApi().let { api ->
            WxAuthHelper.setApi(api)
            val webpage = WXWebpageObject()
            webpage.webpageUrl = mWeb.url
            val msg = WXMediaMessage(webpage)
            msg.title = mWeb.title

            val req = SendMessageToWX.Req()
            req.message = msg
            req.scene = scene

            WxAuthHelper.sendReq(req)
        }
    }

    private fun shareToQq() {
        // The Tencent instance is passed to QqLoginManager on every share, and the result is
        // subscribed with an empty handler.
        AppComponentHolder.appc.getTencent().let { QqLoginManager.init(it) }

        val params = Bundle().apply {
            putString("title", mWeb.title)
            putString("targetUrl", mWeb.url)
        }
        QqLoginManager.shareToQQ(params, this).subscribeBy {}
    }

    private fun shareToQzone() {
        AppComponentHolder.appc.getTencent().let { QqLoginManager.init(it) }

        val params = Bundle().apply {
            putString("title", mWeb.title)
            putString("targetUrl", mWeb.url)
            // Qzone also gets a fixed image list; errors are logged as warnings only when logging
            // is enabled.
            putStringArrayList("imageUrl", arrayListOf("https://www.docker-cn.com/sites/all/themes/docker/assets/images/docker_blue_175.png"))
        }
        QqLoginManager.shareToQzone(params, this)
                .subscribeBy(onError = { t: Throwable? ->
                    if (Logger.isLogEnabled()) {
                        Logger.getDefault().warn(t?.message?.toString())
                    }
                }, onComplete = {})
    }
}
