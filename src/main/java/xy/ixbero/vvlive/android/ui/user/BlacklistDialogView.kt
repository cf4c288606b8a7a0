/*
 * Shows the confirm dialog for blacklisting a user, opens report screens for posts, users and
 * services, and turns the presenter's add and remove results into short toasts. The view only
 * forwards actions: showBlockDialog and unblockUser call into the presenter given through accept.
 * The presenter answers through showAddError and showRemoveError, where a null error means the
 * action succeeded. Both result methods choose their message by exception type, checked in the
 * same order.
 */
package xy.ixbero.vvlive.android.ui.user

import android.content.Context
import android.widget.Toast
import retrofit2.HttpException
import xy.ixbero.android.base.dialog.CustomDialog
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ErrorMessages
import xy.ixbero.vvlive.android.model2.Post
import xy.ixbero.vvlive.android.model2.ServiceItem
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.util.ErrorCodeException as LogicException
import xy.ixbero.vvlive.android.util.SpanBuilder

open class BlacklistDialogView(private var context: Context) : BlackListContract.BlacklistView {

    /**
     * accept (the presenter) must be called before any action, otherwise lateinit throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var presenter: BlackListContract.BlacklistPresenter

    /**
     * Built once on first use and then reused by every dialog; only the middle phrase is drawn in
     * the colour passed to appendColored.
     */
    private val warningMsg: CharSequence by lazy {
        SpanBuilder().apply {
            append("拉黑后将收不到对方的私信、评论和赞，可在")
            appendColored(0xFF2196F3.toInt(), " \"我的-设置-黑名单\" ")
            append("解除。是否确定？")
        }.build()
    }

    override fun accept(presenter: BlackListContract.BlacklistPresenter) {
        this.presenter = presenter
    }

    /**
     * Only the positive button reaches the presenter, and the captured id is sent to addBlackList
     * on confirm. The cancel button has a null listener, so it just closes the dialog.
     */
    fun showBlockDialog(id: String) {
        CustomDialog.Builder(context)
            .setTitle(R.string.dialog_title_tip)
            .setMessage(warningMsg)
            .setPositiveButton("确定拉黑") { di, i ->
                presenter.addBlackList(id)
            }
            .setNegativeButton(R.string.dialog_btn_cancel, null)
            .show()
    }

    /**
     * Picks the report screen by type and casts target to the model that type expects, so a target
     * of a different class throws ClassCastException. A type outside the three cases does nothing.
     */
    fun reportTarget(type: String, id: String, target: Any) {
        @Suppress("IMPLICIT_CAST_TO_ANY")
        when (type) {
            "post" -> ReportActivity.startFlowReport(context, target as Post)
            "user" -> ReportActivity.startUserReport(context, target as User)
            "service" -> ReportActivity.startTalentReport(context, target as ServiceItem)
        }
    }

    fun unblockUser(id: String) {
        presenter.removeBlackList(id)
    }

    /**
     * A null error is the success path and shows the blocked toast. ApiException maps its errcode
     * through ErrorMessages.getFollowMessage. HttpException shows the HTTP reason and status, for
     * example "Not Found 404". LogicException shows its userMessage, and any other error gets the
     * bare failure text.
     */
    override fun showAddError(id: String?, error: Throwable?) {
        if (error != null) {
            when (error) {
                is ApiException -> {
                    val message = ErrorMessages.getFollowMessage(error.error.errcode)
                    Toast.makeText(context, "无法拉黑 ($message)", Toast.LENGTH_SHORT).show()
                }
                is HttpException -> {
                    val message = "${error.message()} ${error.code()}"
                    Toast.makeText(context, "无法拉黑 - $message", Toast.LENGTH_SHORT).show()
                }
                is LogicException -> {
                    val message = error.userMessage
                    Toast.makeText(context, "无法拉黑 - $message", Toast.LENGTH_SHORT).show()
                }
                else -> {
                    Toast.makeText(context, "无法拉黑", Toast.LENGTH_SHORT).show()
                }
            }

        } else {
            Toast.makeText(context, "已拉黑", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Same branching and order as showAddError, but with the remove-from-blacklist texts; a null
     * error shows the removed toast.
     */
    override fun showRemoveError(id: String?, error: Throwable?) {
        if (error != null) {
            when (error) {
                is ApiException -> {
                    val message = ErrorMessages.getFollowMessage(error.error.errcode)
                    Toast.makeText(context, "移除黑名单失败 ($message)", Toast.LENGTH_SHORT).show()
                }
                is HttpException -> {
                    val message = "${error.message()} ${error.code()}"
                    Toast.makeText(context, "移除黑名单失败 - $message", Toast.LENGTH_SHORT).show()
                }
                is LogicException -> {
                    val message = error.userMessage
                    Toast.makeText(context, "移除黑名单失败 - $message", Toast.LENGTH_SHORT).show()
                }
                else -> {
                    Toast.makeText(context, "移除黑名单失败", Toast.LENGTH_SHORT).show()
                }
            }

        } else {
            Toast.makeText(context, "已从黑名单移除", Toast.LENGTH_SHORT).show()
        }
    }


}
