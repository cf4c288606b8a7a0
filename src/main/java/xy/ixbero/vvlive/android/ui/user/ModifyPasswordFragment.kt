/*
 * Lets the user change their password from a fragment screen. Once the lazy root view exists, it
 * binds two labelled inputs and a commit button. On click, it validates the trimmed strings,
 * hashes both with MD5 hex and calls the change-password API. The reply's token is saved by
 * PasswordChangeConsumer before results reach the main thread. Failures are wrapped as
 * ApiException where possible and passed to onError, which picks a failure message by error type.
 */
package xy.ixbero.vvlive.android.ui.user

import android.os.Bundle
import android.view.View
import android.widget.Button
import butterknife.BindView
import butterknife.ButterKnife
import io.reactivex.android.schedulers.AndroidSchedulers
import okio.ByteString
import retrofit2.HttpException
import ixbero.vvlive.android.view.LabelEditLayout
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.lifecycle.host.ErrorHandler
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ErrorMessages
import xy.ixbero.vvlive.android.service.AppComponentHolder

class ModifyPasswordFragment : LazyFragment(), View.OnClickListener, ErrorHandler {

    @BindView(R.id.password_old)
    lateinit var oldPasswd: LabelEditLayout
    @BindView(R.id.password_new)
    lateinit var newPasswd: LabelEditLayout
    @BindView(R.id.commit)
    lateinit var commit: Button

    override fun getLayoutId(): Int {
        return R.layout.layout_modify_passwd
    }

    override fun initData() {
        val view = rootView
        // Binding and the click listener depend on rootView; if it is null, the lateinit views
        // stay unset and commit is never wired.
        if (view != null) {
            ButterKnife.bind(this, view)

            commit.setOnClickListener(this)
        }
    }

    override fun onClick(view: View?) {
        if (view == commit) {
            submitPassword()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setTitle("修改密码")
    }

    override fun onLoadStart() {
    }

    override fun onError(endStream: Boolean, error: Throwable?) {
        // Only terminal errors show a message, so the success path's onError(false, null) shows
        // nothing.
        if (endStream) {
            val message: String
            if (error is ApiException) {
                val errcode = error.error.errcode
                message = "修改密码失败 (" + ErrorMessages.getAuthMessage(errcode) + ")"
            } else if (error is HttpException) {
                message = "修改密码失败 - " + error.message() + " " + error.code()
            } else if (error is xy.ixbero.vvlive.android.util.ErrorCodeException) {
                message = "修改密码失败 - " + error.userMessage
            } else {
                message = "修改密码失败"
            }
            tip(message)
        }
    }

    private fun submitPassword() {
        val oldPassword = oldPasswd.editText.toString().trim()
        val newPassword = newPasswd.editText.toString().trim()
        if (oldPassword.isEmpty() || newPassword.isEmpty()) {
            tip("请填写正确的密码")
            return
        }

        // MD5 hex digests of the trimmed passwords
        val oldHash = ByteString.encodeUtf8(oldPassword).md5().hex()
        val newHash = ByteString.encodeUtf8(newPassword).md5().hex()

        // doOnSuccess sits before observeOn, so the token is saved on the API's emitting thread
        // before the main-thread callbacks run.
        val observable = AppComponentHolder.appc
                .getApi().changePassword(oldHash, newHash).singleOrError()
                .doOnSuccess(PasswordChangeConsumer)
                .observeOn(AndroidSchedulers.mainThread())
        observable.subscribeBy(
                { onLoadStart() },
                {
                    var error = it
                    // Other exceptions become ApiException only when ApiError.fromException
                    // recognises them, letting onError show the auth message for the errcode.
                    if (error !is ApiException && error is Exception) {
                        val info = ApiError.fromException(error)
                        if (info != null) {
                            error = ApiException(info, error)
                        }
                    }
                    onError(true, error)
                },
                onSuccess = {
                    tip("修改成功")
                    onError(false, null)

                    activity?.finish()
                })
    }
}
