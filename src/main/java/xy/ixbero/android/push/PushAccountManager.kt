/*
 * Registers the device with the push service and binds it to a user id, queuing changes that
 * arrive while a request is in flight. currentAccount is the wanted account and registeredAccount
 * the one in flight. registerCurrentAccount starts a request only when none is pending, and the
 * shared callback reconciles the two afterwards. init must run before the other calls, since they
 * use the lateinit appContext.
 */
package xy.ixbero.android.push

import android.annotation.SuppressLint
import android.content.Context
import com.tencent.android.tpush.XGIOperateCallback
import com.tencent.android.tpush.XGPushConfig
import com.tencent.android.tpush.XGPushManager
import xy.ixbero.android.util.Logger

@SuppressLint("StaticFieldLeak")
object PushAccountManager {
    private var currentAccount: AccountId? = null
    private var registeredAccount: AccountId? = null
    private lateinit var appContext: Context
    private var accountName: String = ""

    // 推送注册回调
    private val callback = object : XGIOperateCallback {
        override fun onSuccess(data: Any?, flag: Int) {
            if (Logger.isLogEnabled()) {
                Logger.getDefault().apply { debug("XGPush reg success. token: $data") }
            }

            reconcile()
        }

        override fun onFail(data: Any?, errorCode: Int, msg: String?) {
            if (Logger.isLogEnabled()) {
                Logger.getDefault().apply { debug("XGPush reg fail. c: $errorCode, $msg") }
            }

            reconcile()
        }

        // AccountId is a plain class, so this compares identity, and setUserId with an unchanged
        // id still counts as a change. Example: init sends A; setUserId("42") sets B meanwhile;
        // when A's callback fires, B differs, so B is bound, and B's callback then clears both
        // fields. A failure is handled the same way, so it is not retried unless the wanted
        // account changed.
        @Synchronized
        private fun reconcile() {
            if (currentAccount != registeredAccount) {
                // 不一致，清空已注册的帐户后重新注册
                registeredAccount = null
                registerCurrentAccount()
            } else {
                // 一致，置为空
                currentAccount = null
                registeredAccount = null
            }
        }
    }

    // 解绑回调，只记录结果
    private val delCallback = object : XGIOperateCallback {
        override fun onSuccess(data: Any?, flag: Int) {
            if (Logger.isLogEnabled()) {
                Logger.getDefault().apply { debug("XGPush del account success.") }
            }
        }

        override fun onFail(data: Any?, errorCode: Int, msg: String?) {
            if (Logger.isLogEnabled()) {
                Logger.getDefault().apply { debug("XGPush del account fail. c: $errorCode, $msg") }
            }
        }
    }

    /**
     * 初始化
     */
    fun init(context: Context) {
        appContext = context.applicationContext

        XGPushConfig.setMiPushAppId(appContext, "YOUR_MIPUSH_APP_ID")
        XGPushConfig.setMiPushAppKey(appContext, "YOUR_MIPUSH_APP_KEY")

        XGPushConfig.enableOtherPush(appContext, true)

        currentAccount = AccountId("")

        registerCurrentAccount()
    }

    private fun registerCurrentAccount() {
        val current = currentAccount
        val registered = registeredAccount

        // The account is marked as in flight before the service is called, so a second call before
        // the callback does nothing.
        if (current != null && registered == null) {
            registeredAccount = current
            // The empty id set by init only registers the device; a real id is bound instead.
            if (current.userId.isEmpty()) {
                // 帐户名为空，直接进行注册
                XGPushManager.registerPush(appContext, callback)
            } else {
                // 帐户名不为空，绑定到用户id
                bindAccount(current.userId)
            }
        }
    }

    /**
     * 设置用户id并注册推送
     */
    fun setUserId(userId: String) {
        currentAccount = AccountId(userId)
        registerCurrentAccount()
    }

    /**
     * 将帐户绑定到推送服务
     */
    private fun bindAccount(account: String) {
        if (accountName != account) {
            accountName = account
        }
        // The service sees the user id with the @mimi suffix; unbindAccount builds the same form.
        val accountWithSuffix = "$account@mimi"

        if (Logger.isLogEnabled()) {
            Logger.getDefault().apply { debug("XGPush want reg with account: $account , as $accountWithSuffix") }
        }

        XGPushManager.bindAccount(appContext, accountWithSuffix, callback)
    }

    /**
     * 解除帐户绑定
     */
    fun unbindAccount() {
        val accountName = accountName
        // Clears the field so a later bind starts fresh; the local copy keeps the old name for the
        // deletion.
        PushAccountManager.accountName = ""

        val accountWithSuffix = "$accountName@mimi"

        XGPushManager.delAccount(appContext, accountWithSuffix, delCallback)
        // Also removes every account bound to this device, covering names not tracked here.
        XGPushManager.delAllAccount(appContext, delCallback)
    }

    /**
     * 获取推送token
     */
    fun getToken(): String {
        // A missing token comes back as an empty string.
        return XGPushConfig.getToken(appContext) ?: ""
    }

    private class AccountId(val userId: String)
}
