/*
 * Routes CustomAction messages by their numeric type, either starting a screen directly or running
 * a task that calls the server first. For direct screens, ActionRouter.tryHandle builds an Intent
 * and passes ids through intent extras or the ObjectCache singleton. Three nested tasks cover
 * actions that need data first. Each subscribes to an Rx request observed on the main thread,
 * shows a progress dialog if the context is a live Activity, and calls its own onError. That call
 * reports failures as toasts, or, with showError false, just closes the dialog after success.
 * EventJoinTask can pass an action returned by the server back to the push handler, so actions may
 * chain.
 */
package xy.ixbero.vvlive.android.service

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import retrofit2.HttpException
import xy.ixbero.android.base.app.WebActivity
import xy.ixbero.android.base.dialog.ProgressDialog
import xy.ixbero.android.chat.message.CustomAction
import xy.ixbero.android.lifecycle.host.ErrorHandler
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.MainActivity
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ErrorMessages
import xy.ixbero.vvlive.android.model2.Post
import xy.ixbero.vvlive.android.model2.ServiceItem
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.stat.StatFrom
import xy.ixbero.vvlive.android.ui.LoadingDialog
import xy.ixbero.vvlive.android.ui.RoomEnterHelper
import xy.ixbero.vvlive.android.ui.SettingActivity
import xy.ixbero.vvlive.android.ui.SplashActivity
import xy.ixbero.vvlive.android.ui.WebInAppActivity
import xy.ixbero.vvlive.android.ui.activities.TicketActivity
import xy.ixbero.vvlive.android.ui.flow.FlowDetailActivity
import xy.ixbero.vvlive.android.ui.order.OrderDetailActivity
import xy.ixbero.vvlive.android.ui.order.OrderListActivity
import xy.ixbero.vvlive.android.ui.talent.TalentActivity
import xy.ixbero.vvlive.android.ui.user.MyTalentsActivity
import xy.ixbero.vvlive.android.ui.user.UserAuthGate
import xy.ixbero.vvlive.android.ui.user.VipLevelActivity
import xy.ixbero.vvlive.android.ui.user.WalletActivity
import xy.ixbero.vvlive.android.ui.user.info.UserInfoActivity
import xy.ixbero.vvlive.android.user.UserManager

/**
 * Holds no state, so one instance can serve any number of calls.
 */
class ActionRouter : ActionHandler {
    /**
     * Returns true whenever the type matched a branch, even if that branch did nothing (type 8
     * with no signed-in user, type 19 when a phone is already set); false only for unlisted types
     * such as 6 or 11.
     */
    override fun tryHandle(context: Context, action: CustomAction): Boolean {
        // Dispatches on the numeric action type; unknown types are not handled
        when (action.type) {
            // Types 0, 1 and 2 share one path: they ignore the action's data and start
            // SplashActivity.
            0, 1, 2 -> {

                val intent = Intent(context, SplashActivity::class.java)
                // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
                // non-Activity context such as a service or the application; without it
                // startActivity throws. The same check recurs before every direct start below.
                if (context !is Activity) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                return true
            }
            3 -> {
                val serviceItem = ServiceItem()
                serviceItem.id = action.firstData
                // The detail screen reads the publisher before the detail is loaded.
                serviceItem.user = User()
                // The partial item goes through the process-wide ObjectCache under the key
                // "talent" rather than as an extra, so the put must happen before startActivity.
                ObjectCache.getInstance().put("talent", serviceItem)
                val intent = Intent(context, TalentActivity::class.java)
                if (context !is Activity) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                return true
            }
            4 -> {
                val user = User()
                // Only the id is filled in; UserInfoActivity.start receives an otherwise empty
                // User.
                user.id = action.firstData
                UserInfoActivity.start(context, user)
                return true
            }
            5 -> {
                // The raw firstData string is cached under "orderId" before the detail screen
                // starts.
                ObjectCache.getInstance().put("orderId", action.firstData)
                val intent = Intent(context, OrderDetailActivity::class.java)
                if (context !is Activity) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                return true
            }

            7 -> {
                val intent = Intent(context, OrderListActivity::class.java)
                if (context !is Activity) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                return true
            }
            8 -> {
                // Uses the signed-in user; if there is none, nothing opens but the action still
                // counts as handled.
                val currentUser = UserManager.instance.user
                if (currentUser != null) {
                    UserInfoActivity.start(context, currentUser)
                }
                return true
            }

            // Types 9 and 10 open the same wallet screen.
            9, 10 -> {
                val intent = Intent(context, WalletActivity::class.java)
                if (context !is Activity) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                return true
            }

            12 -> {
                val title = action.firstData
                // firstData fills the first argument of WebInAppActivity.start, with an empty
                // string and true for the other two.
                WebInAppActivity.start(context, title, "", true)
                return true
            }
            13 -> {
                val url = action.firstData
                // firstData is used as the URL given to the base WebActivity.
                WebActivity.launch(context, url)
                return true
            }
            14 -> {
                val intent = Intent(context, MyTalentsActivity::class.java)
                // The extra showTalentApply is set to true for MyTalentsActivity.
                intent.putExtra("showTalentApply", true)
                if (context !is Activity) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                return true
            }

            // Types 15 to 21 and 23 do not return inside their branch; they fall out of the when
            // to the shared return true at the end.
            15 -> {
                //VPI中心
                val intent = Intent(context, VipLevelActivity::class.java)
                if (context !is Activity) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            }
            16 -> {
                val intent = Intent(context, SettingActivity::class.java)
                if (context !is Activity) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            }
            17 -> {
                // The join runs asynchronously: tryHandle returns before the server answers, so
                // the result shows up later as navigation or a toast.
                EventJoinTask(context, action).execute()
            }
            18 -> {
                // firstData is shown verbatim as a short toast.
                Toast.makeText(context, action.firstData, Toast.LENGTH_SHORT).show()
            }
            19 -> {
                val currentUser = UserManager.instance.user
                val phone: String? = currentUser?.phone
                // isNullOrEmpty treats both a missing user and an empty phone as unbound, so the
                // phone login opens in either case; a user with a phone sees no effect.
                if (phone.isNullOrEmpty()) {
                    val auth = UserAuthGate(context)
                    auth.openPhoneLogin()
                }
            }
            20 -> {
                val intent = Intent(context, TicketActivity::class.java)
                if (context !is Activity) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            }
            21 -> {
                val roomId = action.firstData
                // firstData is the room id sent to getChatroomInfo; navigation waits for that
                // request.
                RoomJoinTask(context, roomId).execute()
            }

            22 -> {
                val userId = action.firstData

                // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward, closes the
                // activities above it, and delivers this intent to it instead of creating a new
                // instance; tabIndex carries RoomEnterHelper.tabIndexFollow.
                val intent = Intent(context, MainActivity::class.java).apply {
                    putExtra("tabIndex", RoomEnterHelper.tabIndexFollow)
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                if (context !is Activity) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                return true
            }

            23 -> {
                val flowId = action.firstData
                PostOpenTask(context, flowId).execute()
            }

            else -> return false
        }

        return true
    }

    /**
     * Joins the item named by action.firstData through the API, then routes any action the server
     * returns. One instance per call; its only state is the dialog, which lives from onLoadStart
     * until the first onError.
     */
    class EventJoinTask(val context: Context, private val action: CustomAction) : ErrorHandler {
        private var progressDialog: ProgressDialog? = null
        fun execute() {
            val api = AppComponentHolder.appc.getApi()

            // The first callback calls onLoadStart, the second maps the failure and reports it,
            // the third closes the dialog without a toast, and the trailing lambda handles the
            // returned value.
            api.joinActivity(action.firstData).observeOn(AndroidSchedulers.mainThread()).subscribeBy({
                onLoadStart()
            }, {
                // When ApiError.fromException returns non-null, the exception is wrapped as
                // ApiException(apiError, it); when it returns null, the original is kept.
                // ApiException and non-Exception throwables such as Error pass through untouched.
                val error = run {
                    if (it !is ApiException && it is Exception) {
                        val apiError = ApiError.fromException(it)
                        when (apiError) {
                            null -> {
                                it
                            }
                            else -> {
                                ApiException(apiError, it)
                            }
                        }
                    } else {
                        it
                    }
                }
                onError(true, error)
            }, {
                onError(false, null)
            }) {
                val nextAction = it
                // A null result ends the chain; otherwise the action is routed with the same
                // context through getPushAction().tryHandle, and its boolean result is ignored.
                if (nextAction != null) {
                    AppComponentHolder.appc
                        .getPushAction()
                        .tryHandle(context, nextAction)
                }
                // Closes the dialog after routing; if completion then calls onError again, nothing
                // happens because the field is already null.
                onError(false, null)
            }
        }

        override fun onError(showError: Boolean, throwable: Throwable?) {
            // The dialog is cleared before any toast, so a later onLoadStart builds a new one instead
            // of reusing a dismissed dialog.
            val dialog = progressDialog
            if (dialog != null) {
                dialog.dismiss()
                progressDialog = null
            }
            // ApiException shows the text from ErrorMessages.getActivityMessage for its errcode.
            // HttpException shows its status message and code, for example "<message> 503".
            // ErrorCodeException shows its userMessage. Anything else, including a null throwable,
            // gets the bare fixed text.
            if (showError) {
                if (throwable is ApiException) {
                    val errcode = throwable.error.errcode
                    Toast.makeText(
                        context,
                        "参加活动失败 (${ErrorMessages.getActivityMessage(errcode)})",
                        Toast.LENGTH_SHORT
                    ).show()
                } else if (throwable is HttpException) {
                    Toast.makeText(
                        context,
                        "参加活动失败 - ${throwable.message()} ${throwable.code()}",
                        Toast.LENGTH_SHORT
                    ).show()

                } else if (throwable is xy.ixbero.vvlive.android.util.ErrorCodeException) {

                    Toast.makeText(
                        context,
                        "参加活动失败 - ${throwable.userMessage}",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Toast.makeText(context, "参加活动失败", Toast.LENGTH_SHORT).show()
                }
            }
        }


        override fun onLoadStart() {
            // A dialog needs a live window, so it is shown only for an Activity that is neither
            // finishing nor destroyed. Activity.isDestroyed exists only from API 17
            // (JELLY_BEAN_MR1), so older devices rely on isFinishing alone. Any other context
            // loads without a dialog.
            if (context is Activity
                && !context.isFinishing
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !context.isDestroyed)
            ) {
                var progressDialog = this.progressDialog
                // Created at most once per task and reused if onLoadStart is called again before
                // dismissal.
                if (progressDialog == null) {
                    progressDialog = ProgressDialog(context, 0, null, true, null)
                    progressDialog.setMessage("处理中...")

                    this.progressDialog = progressDialog
                }

                progressDialog.show()
            }
        }
    }

    /**
     * Loads chatroom info for roomId and, on success, opens MainActivity on the live tab with the
     * info cached under "pendRoom".
     */
    class RoomJoinTask(val context: Context, private val roomId: String) : ErrorHandler {
        private var progressDialog: LoadingDialog? = null
        fun execute() {
            // The stat source is read when the task starts, with "push" passed as fallback, and
            // written back just before navigating, so the value captured at dispatch applies even
            // if it changed during the request.
            val from = StatFrom.getFromOrDefault("push")

            val api = AppComponentHolder.appc.getApi()

            api.getChatroomInfo(roomId).observeOn(AndroidSchedulers.mainThread()).subscribeBy({
                onLoadStart()
            }, {
                val error = run {
                    if (it !is ApiException && it is Exception) {
                        val apiError = ApiError.fromException(it)
                        when (apiError) {
                            null -> {
                                it
                            }
                            else -> {
                                ApiException(apiError, it)
                            }
                        }
                    } else {
                        it
                    }
                }
                onError(true, error)
            }, {
                onError(false, null)
            }) {
                val intent = Intent(context, MainActivity::class.java).apply {
                    putExtra("tabIndex", RoomEnterHelper.tabIndexLive)
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                if (context !is Activity) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                StatFrom.setFrom(from)
                // Cached before startActivity so the value is in place when the new or reused
                // MainActivity handles the intent.
                ObjectCache.getInstance().put("pendRoom", it)
                context.startActivity(intent)
                onError(false, null)
            }
        }

        /**
         * Same dismissal and toast rules as EventJoinTask.onError, with a different fixed text;
         * the ApiException text also comes from getActivityMessage.
         */
        override fun onError(showError: Boolean, throwable: Throwable?) {
            val dialog = progressDialog
            if (dialog != null) {
                dialog.dismiss()
                progressDialog = null
            }
            if (showError) {
                if (throwable is ApiException) {
                    val errcode = throwable.error.errcode
                    Toast.makeText(
                        context,
                        "进入房间失败 (${ErrorMessages.getActivityMessage(errcode)})",
                        Toast.LENGTH_SHORT
                    ).show()

                } else if (throwable is HttpException) {
                    Toast.makeText(
                        context,
                        "进入房间失败 - ${throwable.message()} ${throwable.code()}",
                        Toast.LENGTH_SHORT
                    ).show()

                } else if (throwable is xy.ixbero.vvlive.android.util.ErrorCodeException) {
                    Toast.makeText(
                        context,
                        "进入房间失败 - ${throwable.userMessage}",
                        Toast.LENGTH_SHORT
                    ).show()

                } else {
                    Toast.makeText(context, "进入房间失败", Toast.LENGTH_SHORT).show()
                }
            }
        }

        override fun onLoadStart() {
            if (context is Activity
                && !context.isFinishing
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !context.isDestroyed)
            ) {
                var progressDialog = this.progressDialog
                if (progressDialog == null) {
                    progressDialog = LoadingDialog(context, "处理中...")
                    // Unlike the EventJoinTask dialog, this one can be cancelled by the user;
                    // nothing here disposes the request when that happens.
                    progressDialog.setCancelable(true)

                    this.progressDialog = progressDialog
                }

                progressDialog.show()
            }
        }
    }

    /**
     * Loads the post named by flowId, prepares its media before switching to the main thread, then
     * opens MainActivity on the follow tab with FlowDetailActivity above it.
     */
    class PostOpenTask(val context: Context, private val flowId: String) : ErrorHandler {
        private var progressDialog: LoadingDialog? = null
        fun execute() {
            val from = StatFrom.getFromOrDefault("push")

            val api = AppComponentHolder.appc.getApi()

            // doOnNext sits before observeOn, so prepareMedia runs on whichever thread emits the
            // response and finishes before the main-thread callback sees the post; an exception
            // from it reaches the error callback.
            api.getPostDetail(flowId).doOnNext(PrepareMediaConsumer)
                .observeOn(AndroidSchedulers.mainThread()).subscribeBy(
                    {
                        onLoadStart()
                    },
                    {
                        val error = run {
                            if (it !is ApiException && it is Exception) {
                                val apiError = ApiError.fromException(it)
                                when (apiError) {
                                    null -> {
                                        it
                                    }
                                    else -> {
                                        ApiException(apiError, it)
                                    }
                                }
                            } else {
                                it
                            }
                        }

                        onError(true, error)
                    },
                    {
                        onError(false, null)
                    }
                ) {
                    // MainActivity is started first and the detail screen second so the detail
                    // sits above it; in the reverse order, CLEAR_TOP would close the detail again.
                    val intent = Intent(context, MainActivity::class.java).apply {
                        putExtra("tabIndex", RoomEnterHelper.tabIndexFollow)
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    }
                    if (context !is Activity) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    StatFrom.setFrom(from)
                    context.startActivity(intent)

                    // The post is cached under "flow" before the detail screen starts.
                    ObjectCache.getInstance().put("flow", it)
                    val detailIntent = Intent(context, FlowDetailActivity::class.java)
                    if (context !is Activity) {
                        detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(detailIntent)
                    onError(false, null)
                }
        }

        /**
         * A stateless Consumer kept as a singleton object and shared by every PostOpenTask.
         */
        private object PrepareMediaConsumer : Consumer<Post> {
            override fun accept(t: Post) {
                t.prepareMedia()
            }
        }


        override fun onError(showError: Boolean, throwable: Throwable?) {
            val dialog = progressDialog
            if (dialog != null) {
                dialog.dismiss()
                progressDialog = null
            }
            if (showError) {
                // The code from ErrorMessages.getCode picks the wording; a null throwable gives a
                // null code and so takes the general branch.
                val code = throwable?.let { ErrorMessages.getCode(it) }
                // A 404 gets its own fixed text: an ApiException appends its errcode to it, and
                // any other throwable shows the text alone.
                if (code == 404) {
                    if (throwable is ApiException) {
                        Toast.makeText(
                            context,
                            "动态已被删除 ${throwable.error.errcode}",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Toast.makeText(context, "动态已被删除", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // Outside 404, the ApiException text comes from ErrorMessages.getMessage
                    // rather than the getActivityMessage used by the other two tasks; the
                    // remaining branches match theirs.
                    if (throwable is ApiException) {
                        val errcode = throwable.error.errcode
                        Toast.makeText(
                            context,
                            "加载动态异常 (${ErrorMessages.getMessage(errcode)})",
                            Toast.LENGTH_SHORT
                        ).show()

                    } else if (throwable is HttpException) {
                        Toast.makeText(
                            context,
                            "加载动态异常 - ${throwable.message()} ${throwable.code()}",
                            Toast.LENGTH_SHORT
                        ).show()

                    } else if (throwable is xy.ixbero.vvlive.android.util.ErrorCodeException) {
                        Toast.makeText(
                            context,
                            "加载动态异常 - ${throwable.userMessage}",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Toast.makeText(context, "加载动态异常", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        /**
         * Same guard and reuse rules as EventJoinTask.onLoadStart, but with a cancelable
         * LoadingDialog.
         */
        override fun onLoadStart() {
            if (context is Activity
                && !context.isFinishing
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !context.isDestroyed)
            ) {
                var progressDialog = this.progressDialog
                if (progressDialog == null) {
                    progressDialog = LoadingDialog(context, "处理中...")
                    progressDialog.setCancelable(true)

                    this.progressDialog = progressDialog
                }

                progressDialog.show()
            }
        }
    }
}
