/*
 * Wraps the Tencent QQ SDK login and share calls in RxJava types, with all state held in this
 * singleton. init must run first; login stores the activity and returns an Observable whose
 * subscription either reuses a valid session or starts the SDK login. The SDK answers through the
 * shared LoginUiListener, which finds the waiting emitter by weak reference, provided the host
 * forwards results to onActivityResult.
 */
package xy.ixbero.android.social.qq

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import java.lang.ref.WeakReference
import org.json.JSONObject
import xy.ixbero.android.util.Logger

/**
 * QQ 登录管理器
 */
object QqLoginManager {

    /**
     * 首次使用之前, 需要调用init为tencent进行赋值
     */
    private lateinit var tencent: Tencent

    /**
     * Shared by every login and result forwarding; non-null means init already ran.
     */
    private var listener: LoginUiListener? = null
    /**
     * Weak so a pending login does not keep the activity alive; read at subscribe time, so the
     * latest login call's activity is used.
     */
    private var activityRef: WeakReference<Activity>? = null
    /**
     * Emitter of the login in flight; once collected or disposed, SDK results are dropped.
     */
    private var loginObserverRef: WeakReference<ObservableEmitter<QQLoginResult>>? = null

    /**
     * QQ登录最新一次成功的结果<br>
     * 逻辑保证loginObserverRef调用onNext的同时把该结果赋值给lastResult。
     */
    private var lastResult: QQLoginResult? = null

    /**
     * Only the first call takes effect. Calling login or share before it throws, as the lateinit
     * property is unset.
     */
    fun init(tencent: Tencent) {
        if (listener == null) {
            this.tencent = tencent
            this.listener = LoginUiListener()
        }
    }

    /**
     * Every result goes to the SDK; the login request code is also passed to handleResultData and
     * returns true so the caller knows it was consumed.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        Tencent.onActivityResultData(requestCode, resultCode, data, listener)
        // QQ 登录请求码
        if (requestCode == 10100) {
            Tencent.handleResultData(data, listener)
            return true
        }
        return false
    }

    /**
     * Nothing runs until subscription, and each subscriber may start its own SDK login.
     */
    fun login(activity: Activity): Observable<QQLoginResult> {
        activityRef = WeakReference(activity)
        return Observable.create(LoginOnSubscribe())
    }

    /**
     * Completes on both success and user cancel, so subscribers cannot tell them apart; only an
     * SDK error fails.
     */
    fun shareToQQ(data: Bundle, activity: Activity): Completable {
        return Completable.create { emitter ->
            tencent.shareToQQ(activity, data, object : IUiListener {
                override fun onComplete(response: Any?) {
                    emitter.onComplete()
                }

                override fun onCancel() {
                    emitter.onComplete()
                }

                override fun onError(error: UiError?) {
                    emitter.onError(QqLoginException(error?.errorCode!!, error?.errorMessage, null))
                }
            })
        }
    }

    fun shareToQzone(data: Bundle, activity: Activity): Completable {
        return Completable.create { emitter ->
            tencent.shareToQzone(activity, data, object : IUiListener {
                override fun onComplete(response: Any?) {
                    emitter.onComplete()
                }

                override fun onCancel() {
                    emitter.onComplete()
                }

                override fun onError(error: UiError?) {
                    emitter.onError(QqLoginException(error?.errorCode!!, error?.errorMessage, null))
                }
            })
        }
    }

    private class LoginOnSubscribe : ObservableOnSubscribe<QQLoginResult> {
        override fun subscribe(emitter: ObservableEmitter<QQLoginResult>) {
            // The activity may be collected between login and subscribe, which fails with code
            // 1001.
            val activity = activityRef?.get()
            if (activity == null) {
                if (!emitter.isDisposed) emitter.onError(QqLoginException(1001, "activity already destroyed", null))
                return
            }

            // 其中tencent.isSessionValid用来判断qq是否已经登录过，如果未登录过，则执行登录。
            if (!tencent.isSessionValid) {
                // Stored before the SDK login starts so LoginUiListener can reach this subscriber.
                loginObserverRef = WeakReference(emitter)
                tencent.login(activity, "get_simple_userinfo", listener)
            } else {
                if (Logger.isLogEnabled()) Logger.getDefault().debug("qq logined already valid")
                // A valid session is answered from the SDK's stored token and openid without any
                // UI.
                val accessToken = tencent.accessToken
                val openId = tencent.openId
                lastResult = QQLoginResult(accessToken, openId)
                if (!emitter.isDisposed) {
                    lastResult?.let { emitter.onNext(it) }
                    emitter.onComplete()
                }
            }
        }
    }

    /**
     * Every path checks isDisposed first, so a disposed subscriber receives nothing.
     */
    class LoginUiListener : IUiListener {
        /**
         * Error codes: 1011 no result, 1012 empty JSON, 1013 missing or empty token fields, 1014
         * cancelled by the user.
         */
        override fun onComplete(resultValue: Any?) {///登录结果解析
            val emitter = loginObserverRef?.get()
            if (emitter == null || emitter.isDisposed) {
                if (Logger.isLogEnabled()) Logger.getDefault().warn("login canceled")
                return
            }
            if (resultValue == null) {
                if (Logger.isLogEnabled()) Logger.getDefault().debug("QQ Login fail. 101")
                if (!emitter.isDisposed) emitter.onError(QqLoginException(1011, "login fail 101", null))
                return
            }
            val resp = resultValue as JSONObject
            if (resp.length() == 0) {
                if (Logger.isLogEnabled()) Logger.getDefault().debug("QQ Login fail. 102")
                if (!emitter.isDisposed) emitter.onError(QqLoginException(1012, "login fail 102", null))
                return
            }
            if (Logger.isLogEnabled()) Logger.getDefault().debug("QQ Login ok. 103")
            // saveToken sets lastResult on success, so onNext emits the values just parsed.
            if (saveToken(resp)) {    // 处理获取到的 QQ 登录 Token
                if (!emitter.isDisposed) {
                    lastResult?.let { emitter.onNext(it) }
                    emitter.onComplete()
                }
            } else if (!emitter.isDisposed) {
                emitter.onError(QqLoginException(1013, "login fail error resp", null))
            }
        }

        /**
         * Unlike the share Completables, a cancel here is an error.
         */
        override fun onCancel() {
            val emitter = loginObserverRef?.get()
            if (emitter != null && !emitter.isDisposed) emitter.onError(QqLoginException(1014, "login canceled", null))
        }

        override fun onError(error: UiError?) {
            val emitter = loginObserverRef?.get()
            if (emitter != null && !emitter.isDisposed) emitter.onError(QqLoginException(error?.errorCode!!, error?.errorMessage, null))
        }
    }

    /**
     * 处理获取到的 QQ 登录 Token
     */
    private fun saveToken(responseJson: JSONObject): Boolean {
        // getString throws JSONException for an absent key; the catch turns that into false,
        // reported as 1013.
        try {
            val accessToken = responseJson.getString("access_token")
            val expiresIn = responseJson.getString("expires_in")
            val openID = responseJson.getString("openid")
            // With access_token "t", expires_in "" and openid "o", nothing is stored and false is
            // returned. On success the values are written into the SDK instance, where the
            // session-valid branch of LoginOnSubscribe reads them back.
            if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(expiresIn) && !TextUtils.isEmpty(openID)) {
                if (Logger.isLogEnabled()) Logger.getDefault().debug("QQ Login token ok.")
                tencent.setAccessToken(accessToken, expiresIn)
                tencent.openId = openID
                lastResult = QQLoginResult(accessToken, openID)
                return true
            }
        } catch (ex: Exception) {
            // 啥也不干
        }
        return false
    }

    /**
     * errorCode holds either an SDK UiError code or a local code: 1001 or 1011 to 1014.
     */
    class QqLoginException(val errorCode: Int, message: String?, cause: Throwable?) : Exception(message, cause)
}
