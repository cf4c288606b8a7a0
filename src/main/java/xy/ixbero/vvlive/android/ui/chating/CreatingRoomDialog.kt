/*
 * A dialog that cannot be cancelled creates a chat room 200 ms after its activity is created. It
 * first checks READ_PHONE_STATE, then calls openChatroom on the API. On success it stores the
 * room, marked active, in ObjectCache under "chatRoom" along with "stFrom" = "create", then starts
 * ChatRoomActivity and dismisses itself. On failure, the error is converted to ApiException where
 * possible and shown as a toast. Error code 400619 also shows a prompt that can open
 * MyTalentsActivity.
 */
package xy.ixbero.vvlive.android.ui.chating

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.tbruyelle.rxpermissions2.RxPermissions
import retrofit2.HttpException
import io.reactivex.android.schedulers.AndroidSchedulers
import xy.ixbero.android.lifecycle.host.ErrorHandler
import xy.ixbero.android.base.app.BaseDialogFragment
import xy.ixbero.android.base.app.LifecycleActivity
import xy.ixbero.android.base.dialog.CustomDialog
import xy.ixbero.android.cache.ContextUtils
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ErrorMessages
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.user.MyTalentsActivity
import xy.ixbero.vvlive.android.util.ErrorCodeException as RequestException

class CreatingRoomDialog : BaseDialogFragment(), Runnable, ErrorHandler {

    init {
        // Back presses and outside taps cannot close the dialog, so it ends only through its own
        // dismissAllowingStateLoss paths.
        isCancelable = false
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_creating_room, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Posts itself as a Runnable on the main handler, so run() does the permission step 200 ms
        // later.
        AppComponentHolder.appc.getMainHandler().postDelayed(this, 200)
    }

    override fun run() {
        // If the delayed run fires after the fragment has lost its activity, the dialog just
        // dismisses and stops.
        val activity = activity ?: run {
            dismissAllowingStateLoss()
            return
        }
        // Only a permission state of 0 triggers a runtime request for READ_PHONE_STATE; any other
        // value goes straight to room creation.
        if (ContextUtils.getPermissionState(activity) == 0) {
            RxPermissions(activity).request(Manifest.permission.READ_PHONE_STATE)
                    .subscribeBy(onNext = {
                        if (it) {
                            // tryResume runs before createRoom on both the granted path and the
                            // non-requesting path.
                            ChatRoomManager.tryResume()
                            createRoom()
                        } else {
                            // When the permission is denied, no room is created; the user is told
                            // how to enable it instead.
                            showPhoneInfoDialog()
                        }
                    })
        } else {
            ChatRoomManager.tryResume()
            createRoom()
        }
    }

    private fun showPhoneInfoDialog() {
        // The only button opens the app details settings and then dismisses this fragment, so a
        // denial ends the creation flow.
        CustomDialog.Builder(context)
                .setTitle(R.string.dialog_title_tip)
                .setMessage("需要读取运营商信息进行线路优化,请在[应用详情-权限设置]中打开[获取手机信息]")
                .setNegativeButton(R.string.dialog_btn_ok) { _, _ ->
                    openAppSettings()
                    dismissDialog()
                }
                .show()
    }

    private fun openAppSettings() {
        try{
            val intent = Intent()
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Uses a fixed package name rather than the context's, so the settings page shown is
            // always for that package.
            val packageURI = Uri.fromParts("package", "xy.ixbero.vvlive.android", null)
            intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
            intent.data = packageURI
            startActivity(intent)
        }catch (e:Exception)   {
            // A failure to start the settings screen is only printed; dismissDialog still runs
            // after this call returns.
            e.printStackTrace()
        }
    }

    /**
     * Both arguments to openChatroom are null. Results are observed on the main thread because the
     * callbacks show toasts and start activities.
     */
    private fun createRoom() {
        AppComponentHolder.appc.getApi()
                .openChatroom(null, null)
                .compose(bindUntilDestroyView())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onStart = { onLoadStart() }, onError = { error ->
                    var cause: Throwable = error
                    if (cause !is ApiException && cause is Exception) {
                        // Exceptions that are not ApiException are converted with
                        // ApiError.fromException; if that returns null, or the throwable is not an
                        // Exception, the original error is passed on unchanged.
                        val apiError = ApiError.fromException(cause)
                        if (apiError != null) cause = ApiException(apiError, cause)        // 转化为api exception
                    }
                    onError(true, cause)
                }, onNext = {
                    it.active = true
                    ObjectCache.getInstance().put("chatRoom", it)
                    ObjectCache.getInstance().put("stFrom", "create")
                    startActivity(Intent(activity, ChatRoomActivity::class.java))

                    onError(false, null)
                    dismissAllowingStateLoss()
                })
    }


    /**
     * onLoadStart is empty, so the subscription's onStart hook has no visible effect.
     */
    override fun onLoadStart() {
    }

    override fun onError(showError: Boolean, error: Throwable?) {
        // If the fragment is detached, no toast or prompt appears and the dialog is not dismissed
        // here.
        val context: Context = context ?: return
        // The toast text depends on the error type. ApiException uses the room message for its
        // errcode, HttpException uses the HTTP message and status (for example "Not Found 404"),
        // RequestException uses userMessage, and anything else gets the generic text.
        if (showError) {
            if (error is ApiException) {
                val code = error.error.errcode
                val message = "无法创建房间 (${ErrorMessages.getRoomMessage(code)})"
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            } else if (error is HttpException) {
                val message = "无法创建房间 - ${error.message()} ${error.code()}"
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            } else if (error is RequestException) {
                val message = "无法创建房间 - ${error.userMessage}"
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "无法创建房间", Toast.LENGTH_SHORT).show()
            }
            // For errcode 400619 the dialog stays open behind a prompt until either button
            // dismisses it; every other shown error dismisses it at once.
            if (error is ApiException && error.error.errcode == 400619) {
                CustomDialog.Builder(context)
                        .setTitle(R.string.dialog_title_tip)
                        .setMessage("创建房间需要通过服务资质审核！")
                        .setPositiveButton("去申请") { _, _ ->
                            val intent = Intent(activity, MyTalentsActivity::class.java)
                            // The flag asks MyTalentsActivity to open its apply section; the
                            // intent is built with the fragment's activity but started from the
                            // captured context.
                            intent.putExtra("showTalentApply", true)
                            context.startActivity(intent)
                            dismissDialog()
                        }
                        .setNegativeButton(R.string.dialog_btn_cancel) { _, _ ->
                            dismissDialog()
                        }
                        .show()
            } else {
                dismissDialog()
            }
        }
    }

    private fun dismissDialog() {
        dismissAllowingStateLoss()
    }

    companion object {
        fun show(activity: LifecycleActivity) {
            // Each call creates a new instance and shows it under the tag "creatingRoom".
            val fragment = CreatingRoomDialog()
            fragment.show(activity.supportFragmentManager, "creatingRoom")
        }
    }
}
