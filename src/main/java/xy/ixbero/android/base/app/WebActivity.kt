/*
 * Shows one web page in an embedded WebView, taking the address and an optional fixed title from
 * intent extras. Links stay inside the view, except addresses with the vvlive prefix, which go to
 * an external activity. initContent builds and configures the view, onCreate loads the URL, and
 * the WebViewClientImpl callbacks drive the progress indicator, the title and error handling.
 * After a load error an empty data: page is shown, and blankPage makes the page callbacks clear
 * history so that back navigation never returns to it.
 */
package xy.ixbero.android.base.app

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import xy.ixbero.android.base.R
import xy.ixbero.android.base.dialog.CustomDialog
import xy.ixbero.android.util.RxBus

open class WebActivity : BaseActivity(), Keys {
    protected lateinit var mWeb: WebView
    protected var progressView: View? = null
        private set
    private var url: String? = null
    /**
     * Set when the empty error page finishes loading and cleared when the next real page does.
     */
    private var blankPage: Boolean = false
    /**
     * Set when the intent supplies a title; page titles then never replace it.
     */
    private var hasSpecialTitle: Boolean = false

    companion object {
        val jsInterfaceName = "doInApp"

        val urlKey = "url"
        val titleKey = "title"

        /**
         * Does not open this activity: it hands the URL to any app that handles ACTION_VIEW. It
         * adds FLAG_ACTIVITY_NEW_TASK when the context is not an Activity, as Android requires in
         * that case, and shows a toast if nothing can open the URL.
         */
        fun launch(context: Context, url: String) {
            val intent = Intent("android.intent.action.VIEW")
            intent.data = Uri.parse(url)
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            try {
                context.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(context, "未找到浏览器", Toast.LENGTH_SHORT).show()
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = intent
        url = getUrlFromIntent(intent)
        val title = intent.getStringExtra(titleKey)
        if (TextUtils.isEmpty(url)) {
            finish()
        } else {
            if (!TextUtils.isEmpty(title)) {
                hasSpecialTitle = true
                setTitle(title)
            }
            // mWeb is lateinit and only assigned in initContent, so initContent must have run by
            // now or this access throws.
            mWeb.loadUrl(url)
            applyStatusBarPadding()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    protected fun getUrlFromIntent(intent: Intent?): String? {
        return intent?.getStringExtra(urlKey)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && mWeb.canGoBack()) {
            val url = mWeb.url
            // A data: URL marks the empty error page, so back skips page history and goes to the
            // default key handling.
            if (!url.startsWith("data:")) {
                mWeb.goBack()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    open fun setLayout() {
        setContentView(R.layout.base_layout_web)
    }

    @SuppressLint("JavascriptInterface")
    override fun initContent() {
        setLayout()
        // The layout from setLayout must contain webview and progress_img, because progressView is
        // later dereferenced with !!.
        mWeb = findViewById(R.id.webview)
        progressView = findViewById(R.id.progress_img)
        mWeb.webChromeClient = ChromeClient()
        mWeb.webViewClient = WebViewClientImpl()
        mWeb.settings.javaScriptEnabled = true
        mWeb.settings.builtInZoomControls = false
        mWeb.settings.setSupportZoom(false)
        mWeb.settings.javaScriptCanOpenWindowsAutomatically = true
        mWeb.settings.domStorageEnabled = true
        val app = applicationContext
        // The page gets a JavaScript bridge named doInApp only when the Application implements
        // JsBridge.BridgeProvider.
        if (app is JsBridge.BridgeProvider) {
            val bridge = app.getBridge()
            bridge.attachActivity(this)
            mWeb.addJavascriptInterface(bridge, jsInterfaceName)
        }

        progressView!!.visibility = View.VISIBLE
    }

    @JavascriptInterface
    fun doAction(action: String?) {
        // Null or empty actions are ignored; any other action is posted on RxBus as a Keys.Key.
        if (action != null && action.length > 0) {
            RxBus.instance.post(Keys.Key(action))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        val parent = mWeb.parent
        if (parent is ViewGroup) {
            parent.removeView(mWeb)
        }
        // Errors during cleanup are swallowed so that destroy at the end always runs.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mWeb.loadUrl("about:blank")
            }
            mWeb.stopLoading()
            mWeb.settings.javaScriptEnabled = false
            mWeb.clearHistory()
            mWeb.clearView()
            mWeb.removeJavascriptInterface(jsInterfaceName)
        } catch (e: Exception) {
        }

        mWeb.destroy()
    }

    /**
     * Reloads the URL from the intent, not the current page, and forgets history.
     */
    fun reloading() {
        mWeb.clearHistory()
        mWeb.loadUrl(url)
    }

    fun goBack() {
        if (mWeb.canGoBack()) {
            val url = mWeb.url
            if (!url.startsWith("data:")) {
                mWeb.goBack()
            }
        }
    }

    /**
     * Hook called after each finished page, once the progress view is hidden and the title is
     * updated.
     */
    protected open fun onUrlLoaded(view: WebView, url: String) {}

    private inner class ChromeClient : WebChromeClient() {
        /**
         * Returning true tells WebView the alert is handled; every way out of the dialog confirms
         * or cancels the JsResult the page waits on.
         */
        override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
            CustomDialog.Builder(this@WebActivity)
                    .setTitle("提示")
                    .setMessage(message)
                    .setPositiveButton("确定", { _, _ -> result.confirm() })
                    .setNegativeButton("取消", { _, _ -> result.cancel() })
                    .setOnCancelListener { result.cancel() }
                    .show()
            return true
        }

        /**
         * A script closing its window closes the whole activity.
         */
        override fun onCloseWindow(window: WebView?) {
            finish()
        }
    }

    inner class WebViewClientImpl : WebViewClient() {

        /**
         * Both branches return true, so WebView never navigates on its own; pages load only
         * through explicit loadUrl calls.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (view != null && url != null) {
                return handleUrl(view, url)
            } else {
                view?.loadUrl(url)
                return true
            }
        }

        fun handleUrl(view: WebView, url: String): Boolean {
            // vvlive addresses go to an external app; failures such as no matching handler are
            // only logged.
            if (url.startsWith("vvlive")) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                view.loadUrl(url)
            }
            return true
        }

        /**
         * The default implementation forwards to the String overload, so newer API levels reach
         * handleUrl as well.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return super.shouldOverrideUrlLoading(view, request)
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // After the empty error page, history is cleared once a real page has loaded
            if (url.startsWith("data:")) {
                blankPage = true
            } else if (blankPage) {
                blankPage = false
                view.clearHistory()
            }
            progressView!!.visibility = View.GONE
            if (!hasSpecialTitle) {
                val title = view.title
                if (!title.isNullOrEmpty()) {
                    setTitle(title)
                }
            }
            onUrlLoaded(view, url)
        }

        /**
         * Once this page finishes loading, its data: URL is what sets blankPage.
         */
        override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            // Replaces the browser's error page with an empty one
            view.loadData("<html></html>", "text/html", null)
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {

            super.onPageStarted(view, url, favicon)
            // Each page started while blankPage is set clears history, so the error page can't be
            // reached again.
            if (blankPage) {
                view.clearHistory()
            }
        }
    }
}
