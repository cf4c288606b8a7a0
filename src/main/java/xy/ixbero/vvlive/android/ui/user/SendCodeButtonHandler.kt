/*
 * Requests a wallet verification code by SMS when the SmsCodeController send button fires, and
 * reports the outcome with toasts.
 */
package xy.ixbero.vvlive.android.ui.user

import android.widget.Button
import android.widget.Toast
import io.reactivex.android.schedulers.AndroidSchedulers
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.service.AppComponentHolder

open class SendCodeButtonHandler(send: Button) : SmsCodeController(send) {

    /**
     * Returns false without any request when no phone is set. Otherwise it returns true as soon as
     * the request is subscribed, before any result arrives.
     */
    override fun sendCode(): Boolean {
        val phone = phone
        if (phone == null) {
            return false
        }

        val api = AppComponentHolder.appc.getApi()
        api.getWalletVerifyCode()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy({

                }, { t: Throwable ->
                    val context = send.context
                    // Server errors carry a message that is added to the toast; any other failure
                    // shows the plain text.
                    if (t is ApiException) {
                        Toast.makeText(context, "验证码失败 " + t.error.msg, Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(context, "验证码失败", Toast.LENGTH_SHORT).show()
                    }
                }, {
                    Toast.makeText(send.context, "验证码已发送", Toast.LENGTH_SHORT).show()
                })
        return true
    }

}
