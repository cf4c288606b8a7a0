/*
 * Entry screen for logging in or registering. Taps on the phone login and register buttons open
 * PhoneLoginActivity, and taps on the WeChat and QQ views start a reactive chain: SDK
 * authorization, then a backend login call, then delivery on the main thread. A successful chain
 * closes the loading dialog, records stats and hands the token to completeThirdPartyLogin, which
 * reaches LoginActivity. The loading dialog is created in onLoadStart and dropped in onError.
 * videoPaused links onPause to onResume, and videoEnabled gates all background-video work.
 */
package xy.ixbero.vvlive.android.ui.user

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.VideoView
import butterknife.BindView
import butterknife.ButterKnife
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import okio.Okio
import retrofit2.HttpException
import java.io.File
import xy.ixbero.android.base.app.AttachListener
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.base.app.LifecycleActivity
import xy.ixbero.android.base.dialog.ProgressDialog
import xy.ixbero.android.lifecycle.host.ErrorHandler
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.social.qq.QQLoginResult
import xy.ixbero.android.social.qq.QqLoginManager
import xy.ixbero.android.wxapi.WxAuthHelper
import xy.ixbero.android.util.Logger
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ApiRequest
import xy.ixbero.vvlive.android.auth.ErrorMessages
import xy.ixbero.vvlive.android.media.CacheDirs
import xy.ixbero.vvlive.android.account.TokenBase
import xy.ixbero.vvlive.android.util.ErrorCodeException as ServiceException
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.stat.StatTracker
import xy.ixbero.vvlive.android.user.UserManager

/**
 * 登录/注册入口页面
 */
class LoginEnterFragment : LazyFragment(), View.OnClickListener, ErrorHandler, AttachListener {
    /** 是否播放视频 */
    private val videoEnabled = false
    /** 是不是暂停了(才可以恢复) */
    private var videoPaused = false
    /** 登录Loading */
    private var loadingDialog: ProgressDialog? = null

    /**
     * These lateinit views are assigned only by ButterKnife.bind in initData, so reading one
     * earlier throws UninitializedPropertyAccessException.
     */
    @BindView(R.id.back_video)
    lateinit var backVideo: VideoView
    @BindView(R.id.back_img)
    lateinit var backImage: ImageView
    @BindView(R.id.phone_login)
    lateinit var login: Button
    @BindView(R.id.register)
    lateinit var register: Button
    @BindView(R.id.weixin)
    lateinit var weixin: View
    @BindView(R.id.qq)
    lateinit var qq: View

    override fun getLayoutId(): Int = R.layout.layout_login_enter

    override fun initData() {
        // When rootView is null nothing is bound, and no listeners or background image are set up.
        val root = rootView
        if (root != null) {
            // Bind views
            ButterKnife.bind(this, root)

            // All four views share this fragment as their listener, and onClick tells them apart
            // by identity.
            weixin.setOnClickListener(this)
            qq.setOnClickListener(this)
            register.setOnClickListener(this)
            login.setOnClickListener(this)
            // Setup image
            backImage.post {
                // Posting waits for layout, so width and height are the measured size rather than
                // 0, and Glide decodes the background at exactly that size, center-cropped.
                AppComponentHolder.appc
                    .getGlideRequests()
                    .load(R.mipmap.bg_login_enter)
                    .override(backImage.width, backImage.height)
                    .centerCrop()
                    .into(backImage)
            }
            // Hide it
            backVideo.visibility = View.GONE
            if (videoEnabled) {
                // Looping can be set only in the prepared callback, because the MediaPlayer is
                // handed over only then.
                backVideo.setOnPreparedListener(MediaPlayer.OnPreparedListener {
                    it.isLooping = true
                })
            }
        }
    }

    /**
     * A null view or any unbound view matches no branch and is ignored.
     */
    override fun onClick(v: View?) {
        if (v == qq) {
            StatTracker.trackLogin("qq")
            loginQq()
        } else if (v == weixin) {
            StatTracker.trackLogin("wechat")
            loginWeChat()
        } else if (v == login) {
            // 到达登录页面
            val intent = Intent(activity, PhoneLoginActivity::class.java)
            // Both buttons open the same activity; only the "index" extra differs, 1 here and 2
            // for register.
            intent.putExtra("index", 1)
            startActivity(intent)
        } else if (v == register) {
            val intent = Intent(activity, PhoneLoginActivity::class.java)
            intent.putExtra("index", 2)
            startActivity(intent)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = activity
        // The action bar background is removed only when the host is a LifecycleActivity that has
        // a support action bar, but the title is emptied in every case.
        if (activity is LifecycleActivity) {
            activity.supportActionBar?.let {
                it.setBackgroundDrawable(null as Drawable?)
            }
        }
        setTitle("")
    }

    override fun onActivityReady(savedInstanceState: Bundle?) {
        super.onActivityReady(savedInstanceState)
        if (videoEnabled) {
            // The copy runs on the io scheduler and the file is delivered on the main thread,
            // where playback starts.
            Single.create<File> {
                // A detached fragment has no context; the thrown exception is caught by
                // Single.create and signalled as an error.
                val context = context ?: throw NullPointerException("context is null")
                val videoFile = File(context.filesDir, "login.mp4")
                // A file of more than 1024 bytes counts as already copied. For example, 1025 bytes
                // is reused, while 1024 bytes or a missing file triggers a new copy from assets.
                if (videoFile.exists() && videoFile.length() > 1024) {
                    it.onSuccess(videoFile)
                } else {
                    try {
                        // Writing to a temp path and renaming afterwards keeps a partly written
                        // file from appearing under the final name.
                        val videoTemp = CacheDirs.getTempPath(videoFile.absolutePath)
                        // 复制文件
                        val source = Okio.buffer(Okio.source(context.assets.open("login.mp4")))
                        val sink = Okio.buffer(Okio.sink(videoTemp))
                        sink.writeAll(source)
                        source.close()
                        sink.flush()
                        sink.close()
                        // These pauses block only the io thread, not the UI.
                        SystemClock.sleep(100)
                        videoTemp.renameTo(videoFile)
                        SystemClock.sleep(500)
                        it.onSuccess(videoFile)
                    } catch (ex: Exception) {
                        it.onError(ex)
                    }
                }
            }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeBy(onSuccess = {
                backVideo.setVideoPath(it.absolutePath)
                backVideo.visibility = View.VISIBLE
                backVideo.start()
            })
        }
    }

    /**
     * 微信登录
     */
    fun loginWeChat() {
        // The dialog is shown before authorization starts, and each outcome later closes it
        // through onError.
        onLoadStart()
        // The helper must receive the app's WeChat API before login() is called.
        WxAuthHelper.setApi(AppComponentHolder.appc.getWxApi())
        // login() emits the authorization code, and flatMap exchanges it with the backend for a
        // TokenBase.
        val r = WxAuthHelper
            .login()
            .compose(createConsumer())
            .flatMap(Function { code: String ->
                AppComponentHolder.appc.getApi().loginWithWeixin(code, "YOUR_WECHAT_APP_ID")
            })
            .observeOn(AndroidSchedulers.mainThread())        // 回调在主线程
        // Here it is the backend login result, not the code, and it is passed on as the token.
        r.subscribeBy(onNext = {
                    if (Logger.isLogEnabled()) {
                        Logger.getDefault().debug("wx code: " + it)
                    }
                    onError(false, null)
                    StatTracker.trackLoginSuccess("wechat")
                    completeThirdPartyLogin(it)
                }, onError = {
                    if (it is WxAuthHelper.WxAuthException) {
                        // WeChat SDK errors show their message and code. After any tip, the dialog
                        // is closed with onError(true, error).
                        tip("微信授权异常 ${it.loginMessage} ${it.errCode}")
                    } else {
                        // Errors are normalised first. An ApiException is kept, any other
                        // Exception is wrapped when ApiError.fromException recognises it, and
                        // everything else passes through unchanged.
                        val r = if (it is ApiException) {
                            it
                        } else if (it is Exception) {
                            val e = ApiError.fromException(it)
                            if (e != null) {
                                ApiException(e, it)
                            } else {
                                it
                            }
                        } else {
                            it
                        }
                        // Because wrapping happens first, the HttpException and ServiceException
                        // branches are reached only when fromException returned null.
                        when (r) {
                            is ApiException -> {
                                val err = r.error.errcode
                                // The backend errcode is turned into readable text, e.g. the tip
                                // becomes "微信登录异常 (text)".
                                val errText = ErrorMessages.getAuthMessage(err)
                                tip("微信登录异常 (${errText})")
                            }
                            is HttpException -> {
                                tip("微信登录异常 - ${r.message()} ${r.code()}")
                            }
                            is ServiceException -> {
                                tip("微信登录异常 - ${r.userMessage}")
                            }
                            else -> {
                                tip("微信登录异常")
                            }
                        }
                    }
                    onError(true, it)
        })
    }

    /**
     * QQ登录
     */
    fun loginQq() {
        // Without an attached activity nothing happens, and no dialog is shown.
        activity?.also { activity ->
            onLoadStart()
            // QqLoginManager is initialised with the Tencent instance on every attempt, before
            // login(activity) is called.
            QqLoginManager.init(AppComponentHolder.appc.getTencent())
            // The QQ result's access token and openId are exchanged with the backend for a
            // TokenBase.
            val r = QqLoginManager.login(activity)
                .compose(createConsumer())
                .flatMap(Function { result: QQLoginResult ->
                    // 对token结果进行登录
                    AppComponentHolder.appc.getApi().loginWithQq(result.accessToken, result.openId, "YOUR_QQ_APP_ID")
                })
                .observeOn(AndroidSchedulers.mainThread())        // 回调在主线程
            // Same order as WeChat: close the dialog, track success, then complete the login with
            // the token.
            r.subscribeBy(onNext = {
                // Logger
                if (Logger.isLogEnabled()) {
                    Logger.getDefault().debug("qq: " + it)
                }
                onError(false, null)
                StatTracker.trackLoginSuccess("qq")
                completeThirdPartyLogin(it)
            }, onError = {
                if (it is QqLoginManager.QqLoginException) {
                    // QQ SDK errors show only their error code.
                    tip("QQ授权异常 ${it.errorCode}")
                } else {
                    // Same normalisation as the WeChat path: ApiException kept, recognised
                    // Exceptions wrapped, others unchanged.
                    val r = if (it is ApiException) {
                        it
                    } else if (it is Exception) {
                        val e = ApiError.fromException(it)
                        if (e != null) {
                            ApiException(e, it)
                        } else {
                            it
                        }
                    } else {
                        it
                    }
                    when (r) {
                        is ApiException -> {
                            val err = r.error.errcode
                            val errText = ErrorMessages.getAuthMessage(err)
                            tip("QQ登录异常 (${errText})")
                        }
                        is HttpException -> {
                            tip("QQ登录异常 - ${r.message()} ${r.code()}")
                        }
                        is ServiceException -> {
                            tip("QQ登录异常 - ${r.userMessage}")
                        }
                        else -> {
                            tip("QQ登录异常")
                        }
                    }
                }
                onError(true, it)
            })
        }
    }

    /**
     * 完成第三方登录
     * @param token Token
     */
    private fun completeThirdPartyLogin(token: TokenBase) {
        val activity = activity
        // For any host other than LoginActivity, the token is neither saved nor cached.
        if (activity is LoginActivity) {
            val request = ApiRequest()
            // The token is stored through ApiRequest before refreshUser is subscribed.
            request.saveToken(token.token, false)
            request.postEnabled(true)
            // Once the user arrives, the token is cached under "thirdTokenKey" and the user is
            // passed to activity.test.
            UserManager.instance.refreshUser()
                .subscribeBy(onNext = { user ->
                    ObjectCache.getInstance().put("thirdTokenKey", token)
                    activity.test(user)
                })
        }
    }

    override fun onLoadStart() {
        // The dialog is created lazily. A second login started before onError runs reuses the same
        // dialog.
        if (loadingDialog == null) {
            loadingDialog = ProgressDialog(context, 0, null, true, null).apply { setMessage("正在登录...") }
        }
        loadingDialog!!.show()
    }

    /**
     * The dialog is dismissed and dropped, so the next login creates a fresh one in onLoadStart.
     */
    override fun onError(cancelled: Boolean, e: Throwable?) {
        // Both arguments are ignored, so success and failure close the dialog in the same way.
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    override fun onResume() {
        super.onResume()
        // Playback resumes only after a pause. videoPaused is set on every onPause, even with
        // video off, and is cleared here.
        if (videoPaused) {
            videoPaused = false
            if (videoEnabled) {
                backVideo.start()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        if (videoEnabled) {
            // The pause is recorded whether or not video is enabled.
            backVideo.pause()
        }
        videoPaused = true
    }

    override fun onHostDestroy(activity: Activity?) {
        if (videoEnabled) {
            // stopPlayback ends playback and releases the VideoView's media player when the host
            // activity is destroyed.
            backVideo.stopPlayback()
        }
    }
}
