/*
 * Shows the account and app settings screen from the pref_setting XML and routes each preference
 * tap, by its key, to phone binding, logout, blacklist, password, identity verification or an
 * update check. onActivityCreated makes this fragment the click listener and fills the identity
 * and phone summaries from the current user. It also subscribes to SelfUserState events so those
 * summaries refresh on the main thread. Subscriptions live in a CompositeDisposable that is
 * created there and disposed in onDestroyView, which also drops the shared waiting dialog. Update
 * checks drive that dialog through onLoadStart and onError.
 */
package xy.ixbero.vvlive.android.ui

import android.content.Intent
import android.os.Bundle
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceFragmentCompat
import android.support.v7.preference.PreferenceGroup
import android.text.Html
import android.widget.Toast
import lib.core.app.info.AppUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import xy.ixbero.android.base.dialog.CustomDialog
import xy.ixbero.android.base.dialog.ProgressDialog
import xy.ixbero.android.lifecycle.host.ErrorHandler
import xy.ixbero.android.rx.addTo
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model.SelfUserState
import xy.ixbero.vvlive.android.model.StringHolder
import xy.ixbero.vvlive.android.prefs.ConfPrefs as ConfigSp
import xy.ixbero.vvlive.android.service.ConnectionManager
import xy.ixbero.vvlive.android.service.UpdateManager
import xy.ixbero.vvlive.android.ui.user.PasswdActivity
import xy.ixbero.vvlive.android.ui.user.PersonVerifyActivity
import xy.ixbero.vvlive.android.ui.user.UserAuthGate
import xy.ixbero.vvlive.android.ui.user.UserBlackListActivity
import xy.ixbero.vvlive.android.user.UserManager

class SettingsFragment : PreferenceFragmentCompat(), Preference.OnPreferenceClickListener, ErrorHandler {
    /**
     * Created on the first phone_bind tap; activity!! throws if the fragment is not attached at
     * that moment.
     */
    private val redirector by lazy {
        UserAuthGate(activity!!)
    }

    /**
     * Non-null only between onActivityCreated and onDestroyView; checkUpdate tracks its
     * subscription only while it exists.
     */
    private var disposables: CompositeDisposable? = null
    private var waitingDialog: ProgressDialog? = null

    class UpdateFlag {
        var flag: Boolean = false
    }

    private val updateFlag = UpdateFlag()

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Must be set before addPreferencesFromResource so the inflated preferences read and write
        // the conf_new__sp file rather than the default one.
        preferenceManager.sharedPreferencesName = "conf_new__sp"
        addPreferencesFromResource(R.xml.pref_setting)
    }

    override fun onPreferenceClick(preference: Preference?): Boolean {
        if (preference == null) return false

        val key = preference.key
        // Preferences without a key report the click as unhandled; any other key returns true,
        // even one not matched below.
        if (key.isNullOrEmpty()) return false

        when (key) {
            "phone_bind" ->{
                val user = UserManager.instance.user
                val phone = user?.phone
                if(phone.isNullOrEmpty()){
                    redirector.openPhoneLogin()
                }else{
                    Toast.makeText(activity, "已绑定", Toast.LENGTH_SHORT).show()
                }
            }

            "login_out" -> {
                logout()
            }

            "black_list" -> {
                startActivity(Intent(activity, UserBlackListActivity::class.java))
            }

            "found_passwd" -> {
                startActivity(Intent(activity, PasswdActivity::class.java))
            }
            "identify" ->{
                val user = UserManager.instance.user
                // A null user falls through to else and opens the verification screen; values 1
                // and 2 only show a toast.
                when(user?.realManVerify){
                    1 -> Toast.makeText(activity, "已认证", Toast.LENGTH_SHORT).show()
                    2 -> Toast.makeText(activity, "审核中，请稍候再查看", Toast.LENGTH_SHORT).show()
                    else -> startActivity(Intent(activity,PersonVerifyActivity::class.java))
                }
            }

            "version" -> {
                checkUpdate()
            }
        }
        return true
    }

    private fun logout() {
        ConnectionManager.logout()
        UserManager.instance.logout()
        // Posted after both logout calls so other RxBus subscribers can react to the logout route
        // string.
        RxBus.instance.post(StringHolder("app://user/login/out"))
    }

    override fun onLoadStart() {
        // Builds the dialog once and reuses it for later loads; onDestroyView clears it, so a new
        // view gets a fresh one.
        var dialog = waitingDialog
        if (dialog == null) {
            dialog = ProgressDialog(context, 0, null, true, null)
            dialog.setMessage(resources.getText(R.string.dialog_msg_waiting))

            waitingDialog = dialog
        }
        dialog.show()
    }

    /**
     * Used for both outcomes: checkUpdate passes true with the error, or false with null on
     * completion, and either way only the waiting dialog is hidden.
     */
    override fun onError(flag:Boolean,e: Throwable?) {
        waitingDialog?.dismiss()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        listView?.fitsSystemWindows = true
        // Stores the header setting at view creation for comparison in onDestroyView.
        updateFlag.flag = ConfigSp.getInstance().isAlwaysHeaderSet

        // 设置各偏好项的点击监听
        val prefsRoot = preferenceScreen
        // Only top-level items and the direct children of top-level groups get the listener; the
        // groups themselves and anything nested deeper do not.
        for (i in 0 until prefsRoot.preferenceCount) {
            val pref = prefsRoot.getPreference(i)
            if (pref is PreferenceGroup) {
                for (j in 0 until pref.preferenceCount) {
                    val child = pref.getPreference(j)
                    child.onPreferenceClickListener = this

                }
            } else {
                pref.onPreferenceClickListener = this
            }
        }

        // 刷新用户相关的状态：实名认证与手机绑定
        refreshAccountStatus()

        // 刷新版本号
        findPreference("version").summary = AppUtils.getVersionName(context)

        disposables = CompositeDisposable()
        val userStateDisposable = RxBus.instance.observeOfType(SelfUserState::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy {
                    refreshAccountStatus()
                }
        userStateDisposable.addTo(disposables!!)

        // The emitted value is discarded here.
        UserManager.instance.refreshUser()
                .subscribeBy(onNext = { })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing here stops the SelfUserState and update-check subscriptions from touching the
        // preferences of a destroyed view; nulling it leaves later checkUpdate calls untracked.
        disposables?.dispose()
        disposables = null
        waitingDialog?.dismiss()
        waitingDialog = null

        val flag = updateFlag.flag
        if (flag != ConfigSp.getInstance().isAlwaysHeaderSet) {
        }
    }

    /**
     * A null user yields the unverified and bind-now summaries; for example, realManVerify 2 with
     * a non-empty phone gives the under-review and bound summaries. Either preference is skipped
     * if it is absent from the screen.
     */
    private fun refreshAccountStatus() {
        val user = UserManager.instance.user
        val certify = findPreference("identify")
        if(certify != null){
            if(user != null){
                when(user.realManVerify){
                    1 -> certify.summary = "已认证"
                    2 -> certify.summary = "审核中"
                    else -> certify.summary = "未认证"
                }
            }else{
                certify.summary = "未认证"
            }
        }

        val phoneBind = findPreference("phone_bind")
        if(phoneBind != null){
            val phone = user?.phone
            if(user != null && phone.isNullOrEmpty() == false){
                phoneBind.summary = "已绑定"
            }else{
                phoneBind.summary = "立即绑定"
            }
        }
    }

    private fun checkUpdate() {
        // Errors and completion both hide the waiting dialog. Each emitted update shows a dialog
        // whose message is updateInfoHtml, or updateInfo when that is null or empty, rendered
        // through Html.fromHtml.
        val disposable = UpdateManager.startCheck()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onStart = { onLoadStart() },
                onError = { e ->
                    onError(true, e)
                    if (e is UpdateManager.UpdateException && e.code != 1) {
                        // Code 1 gets no toast; any other UpdateException code shows the
                        // up-to-date message with that code, for example code 3 shows (3).
                        Toast.makeText(
                            activity,
                            "已是最新版本 (${e.code})",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                },
                onComplete = { onError(false, null) },
                onNext = { up ->
                    val html = up.updateInfoHtml

                    CustomDialog.Builder(context)
                        .setTitle("版本更新")
                        .setMessage(Html.fromHtml(if (html.isNullOrEmpty()) up.updateInfo else html))
                        .setNegativeButton(R.string.dialog_btn_cancel, null)
                        .setPositiveButton("更新") { dialog, which ->
                            Toast.makeText(activity, "正在更新", Toast.LENGTH_SHORT).show()
                            // Runs only on the positive button; cancel just closes the dialog.
                            UpdateManager.handleUpdate(up, true)
                        }
                        .show()
                }
            )
        // Skipped when the view is gone and disposables is null.
        disposables?.let { disposable.addTo(it) }
    }
}
