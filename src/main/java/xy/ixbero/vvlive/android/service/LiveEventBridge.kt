/*
 * Turns events posted on RxBus into app actions once setAppContext and start have run. A
 * StringHolder closes the open activities through a local broadcast and opens the login screen. A
 * Keys.Key value is parsed as a CustomAction and passed to the component's push action handler.
 * Push message or click payloads are parsed as CustomData, or else as a live command that is
 * republished on the bus. All three subscriptions share one CompositeDisposable that stop
 * disposes, and every handler runs on the main thread.
 */
package xy.ixbero.vvlive.android.service

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import app.json.JsonUtils
import com.tencent.livesdk.ILVCustomCmd
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import xy.ixbero.android.base.app.Keys
import xy.ixbero.android.chat.message.CustomAction
import xy.ixbero.android.chat.message.CustomData
import xy.ixbero.android.lifecycle.Startable
import xy.ixbero.android.push.ClickPayload
import xy.ixbero.android.push.MessagePayload
import xy.ixbero.android.rx.addTo
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.Logger
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.model.CustomCmdHolder
import xy.ixbero.vvlive.android.model.StringHolder
import xy.ixbero.vvlive.android.ui.user.LoginActivity

@SuppressLint("StaticFieldLeak")
object LiveEventBridge : Startable {

    /**
     * setAppContext must run before any event reaches start's handlers, or the first access
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    /**
     * Holds the subscriptions made by start; it is null before the first start and after each
     * stop.
     */
    private var disposables: CompositeDisposable? = null
    /**
     * Placeholder result for a push that yields neither a usable CustomData nor a live command
     * with a positive number; the final handler acts on it only if its action is set.
     */
    private val emptyPayload = CustomData()

    fun setAppContext(context: Context) {
        // Keeps the application context rather than the caller's, so this object holds no
        // activity.
        this.context = context.applicationContext
    }

    override fun start() {
        // Calling start again without stop adds a second set of subscriptions, and each
        // event is then handled twice.
        if (disposables == null)
            disposables = CompositeDisposable()
        RxBus.instance.observeOfType(StringHolder::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onNext = {
                if (AppComponentHolder.appc.getAppStatus().hasActivities) {
                    // Runs only while the app has activities: it asks them to close through a
                    // local broadcast, then starts LoginActivity.
                    val intent = Intent("xy.ixbero.android.CLOSE_ALL_ACTIVITY")
                    intent.putExtra("requestCode", 28992)
                    intent.putExtra("closeLevel", 5)
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

                    val loginIntent = Intent(context, LoginActivity::class.java)
                    // A new task is needed because the application context, not an activity,
                    // starts the login screen.
                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(loginIntent)
                }
            })
            .addTo(disposables!!)
        // In RxJava 2, Maybe.fromCallable completes empty when the callable returns null, so a Key
        // whose JSON parses to nothing is dropped rather than failing the stream.
        RxBus.instance.observeOfType(Keys.Key::class.java)
            .subscribeOn(Schedulers.io())
            .flatMapMaybe { key -> Maybe.fromCallable<CustomAction> { JsonUtils.fromJson(key.value, CustomAction::class.java) } }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onNext = { action: CustomAction? ->
                if (action != null) {
                    val component = AppComponentHolder.appc
                    component.getPushAction().tryHandle(component.getContext(), action)
                }
            })
            .addTo(disposables!!)
        // The filter lets only MessagePayload and ClickPayload through, and the next filter drops
        // any whose customData string is empty.
        RxBus.instance.observe()
            .subscribeOn(Schedulers.io())
            .filter { it is MessagePayload || it is ClickPayload }
            .map { it: Any ->
                val data = if (it is MessagePayload) it.customData else if (it is ClickPayload) it.customData else ""
                if (Logger.isLogEnabled()) Logger.getDefault().debug("Push received: $data")
                data
            }
            .filter { obj: String -> obj.isNotEmpty() }
            .map { data: String ->
                val customData = JsonUtils.fromJson(data, CustomData::class.java)
                // If the JSON has an action or content, the CustomData is kept; if both are null,
                // or parsing fails, the string is parsed again as ILVCustomCmd. A command number
                // above 0 keeps the command, and anything else becomes emptyPayload, since map may
                // not emit null.
                var result: Any? = customData
                // 非 CustomData 时尝试按直播命令解析
                if (customData == null || customData.action == null && customData.content == null) {
                    val cmd = JsonUtils.fromJson(data, ILVCustomCmd::class.java)
                    result = cmd
                    if (cmd != null && cmd.getCmd() > 0) {
                        if (Logger.isLogEnabled()) Logger.getDefault().info("This push is Live Push. " + cmd.getCmd() + ", " + cmd.getParam())
                    } else {
                        result = emptyPayload
                    }
                }
                result /* as CustomData | ILVCustomCmd */
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onNext = { result: Any? ->
                if (result is CustomData) {
                    val action = result.action
                    // This path passes the stored application context, while the Key path passes
                    // the component's context.
                    if (action != null) AppComponentHolder.appc.getPushAction().tryHandle(context, action)
                } else if (result is ILVCustomCmd) postCustomCmd(result)
            })
            .addTo(disposables!!)
    }

    /**
     * Ends all three subscriptions; a later start builds a new container.
     */
    override fun stop() {
        disposables?.apply {
            dispose()
            clear()
            disposables = null
        }
    }

    private fun postCustomCmd(cmd: ILVCustomCmd) {
        // Wraps the command in CustomCmdHolder and posts it on the bus for other subscribers.
        RxBus.instance.post(CustomCmdHolder(cmd))
    }

}
