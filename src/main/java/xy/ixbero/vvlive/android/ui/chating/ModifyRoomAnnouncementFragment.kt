/*
 * Lets the user edit a chat room's announcement and submit it to the server. When the activity is
 * ready, the room and a sequence value are read from a shared object cache, and the room's current
 * notice fills the text field. Pressing commit sends the trimmed text through RoomStateManager and
 * shows a loading dialog while the request runs. On success it updates the room's notice, posts
 * the room on RxBus and closes the activity. Failures go through onError, which re-enables the
 * button and picks a message by exception type.
 */
package xy.ixbero.vvlive.android.ui.chating

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import butterknife.BindView
import butterknife.ButterKnife
import retrofit2.HttpException
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.Callable
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.lifecycle.host.ErrorHandler
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ErrorMessages
import xy.ixbero.vvlive.android.enums.Room
import xy.ixbero.vvlive.android.model.RoomMsgHolder
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.LoadingDialog
import xy.ixbero.vvlive.android.util.ErrorCodeException as UtilApiException

class ModifyRoomAnnouncementFragment : LazyFragment(), View.OnClickListener, ErrorHandler {

    @BindView(R.id.announcement)
    lateinit var announce: EditText
    @BindView(R.id.commit)
    lateinit var commit: Button

    private lateinit var room: Room
    private var progressDialog: LoadingDialog? = null
    /**
     * Stays -1 when the cache holds no Int under this key.
     */
    private var chatSeq: Int = -1

    override fun getLayoutId() = R.layout.layout_room_announce

    override fun initData() {
        // Without a root view there is nothing to bind, so binding and the click listener are
        // skipped.
        val rootView = rootView ?: return
        ButterKnife.bind(this, rootView)
        commit.setOnClickListener(this)
    }

    override fun onActivityReady(arguments: Bundle?) {
        super.onActivityReady(arguments)
        // The safe cast turns a missing or wrongly typed cache entry into null, which closes the
        // screen before room is ever assigned.
        val room = ObjectCache.getInstance().get("chatRoom") as? Room
        if (room == null) {
            tip("房间信息异常")
            activity?.finish()
            return
        }
        this.room = room
        this.chatSeq = ObjectCache.getInstance().get("chatSeq") as? Int ?: -1
        announce.setText(room.notice)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Puts the cursor after any prefilled notice text.
        announce.setSelection(announce.text.length)
    }

    override fun onLoadStart() {
        // Disabling commit keeps a second request from starting while one is pending; the dialog
        // is created once and reused on later loads.
        commit.isEnabled = false
        (progressDialog ?: LoadingDialog(context, "请稍候...").also { progressDialog = it }).show()
    }

    override fun onError(showError: Boolean, throwable: Throwable?) {
        progressDialog?.dismiss()
        commit.isEnabled = true
        // The success path calls this with false and null only to hide the dialog and re-enable
        // the button, without showing a message.
        if (!showError) return

        when (throwable) {
            is ApiException -> {
                // The server error code is turned into a room-specific message text.
                val errcode = throwable.error.errcode
                tip("修改失败 (${ErrorMessages.getRoomMessage(errcode)})")
            }
            is HttpException -> {
                tip("修改失败 - ${throwable.message()} ${throwable.code()}")
            }
            is UtilApiException -> {
                tip("修改失败 - ${throwable.userMessage}")
            }
            else -> {
                tip("修改失败")
            }
        }
    }

    override fun onClick(view: View?) {
        // The text is read before the clicked view is checked; clicks on any view other than
        // commit do nothing.
        val roomNotice = this.announce.text.toString().trim()
        when (view) {
            commit -> {
                // Deferring builds the API call only at subscription, so the token is fetched then
                // rather than when the click is handled.
                val ob = Observable.defer(Callable {
                    AppComponentHolder.appc.getApi()
                            .changeNotice(RoomStateManager.getToken(), room.id, roomNotice)
                })
                        .compose(createConsumer())
                // Results are moved to the main thread because every callback touches views or the
                // activity.
                RoomStateManager.wrapRequest(ob)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy(
                                onStart = { onLoadStart() },
                                onError = { t ->
                                    var error = t
                                    // Wrap other exceptions into an ApiException when an ApiError can be derived
                                    if (error !is ApiException && error is Exception) {
                                        val apiError = ApiError.fromException(error)
                                        if (apiError != null) {
                                            error = ApiException(apiError, error)
                                        }
                                    }
                                    onError(true, error)
                                },
                                onNext = {
                                    tip("修改成功")
                                    onError(false, null)
                                    room.notice = roomNotice
                                    RxBus.instance.post(RoomMsgHolder(room))
                                    activity?.finish()
                                }
                        )
            }
        }
    }

}
