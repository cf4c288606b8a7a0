/*
 * Drives a send-code button: a click disables it, starts a 60-second countdown shown on the button
 * and requests a code for the stored phone. The request fetches a random value, hashes it with the
 * phone, then sends the verify code, and it reports failures as toasts by error type. stop cancels
 * the countdown.
 */
package xy.ixbero.vvlive.android.ui.user

import android.os.CountDownTimer
import android.text.TextUtils
import android.widget.Button
import android.widget.Toast
import io.reactivex.android.schedulers.AndroidSchedulers
import retrofit2.HttpException
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ErrorMessages
import xy.ixbero.vvlive.android.service.AppComponentHolder

/**
 * 用于控制发送短信验证码的控制类
 */

open class SmsCodeController(val send: Button) : UserContract2 {
  val timer: CountDownTimer = SendCountDownTimer()
  var phone: String? = null
    private set
  /**
   * Set on click and cleared in onFinish; while true, updatePhone leaves the button disabled.
   */
  var counting: Boolean = false

  var extra: String? = null

  init {
    send.setOnClickListener {
      send.isEnabled = false
      counting = true
      timer.start()
      sendCode()
    }

    // With null the button keeps its laid-out enabled state, since only non-null text changes it.
    updatePhone(null)
  }

  fun updatePhone(phoneText: String?) {
    phone = phoneText
    // A 10-character number enables the button; a 9-character one disables it.
    if (!counting && phoneText != null) {
      send.isEnabled = !TextUtils.isEmpty(phoneText) && phoneText.length >= 10
    }
  }

  open fun sendCode(): Boolean {
    // Returns false with no request when no phone is stored; true means the request started, not
    // that it succeeded.
    return phone?.let { p ->
      val service = AppComponentHolder.appc.getApi()
      val request = service.sendRandomCode(p)
          .flatMapCompletable { r -> service.sendVerifyCode(p, r.hashPhone(p), extra) }
          .observeOn(AndroidSchedulers.mainThread())

      request.subscribeBy({}, { throwable ->
        val error = when (throwable) {
          is ApiException -> throwable
          is Exception -> {
            // Exceptions that ApiError can parse are wrapped so they get the auth-message toast
            // below.
            val err = ApiError.fromException(throwable)
            if (err != null) {
              ApiException(err, throwable)
            } else throwable
          }
          else -> throwable
        }

        val context = send.context
        when (error) {
          is ApiException -> {
            Toast.makeText(context, "验证码失败 (${ErrorMessages.getAuthMessage(error.error.errcode)})", Toast.LENGTH_SHORT).show()
          }
          is HttpException -> {
            Toast.makeText(context, "验证码失败 - ${error.message()} ${error.code()}", Toast.LENGTH_SHORT).show()
          }
          is xy.ixbero.vvlive.android.util.ErrorCodeException -> {
            Toast.makeText(context, "验证码失败 - ${error.userMessage}", Toast.LENGTH_SHORT).show()
          }
          else -> Toast.makeText(context, "验证码失败", Toast.LENGTH_SHORT).show()
        }
      }, {
        Toast.makeText(send.context, "验证码已发送", Toast.LENGTH_SHORT).show()
      })

      true
    } ?: false
  }

  override fun start() {}

  override fun stop() {
    timer.cancel()
  }

  private inner class SendCountDownTimer : CountDownTimer(60000L, 1000L) {
    override fun onTick(millisUntilFinished: Long) {
      // Integer division: 59,500 ms left shows 59.
      send.text = String.format("%ds 后重新发送", millisUntilFinished / 1000)
    }

    override fun onFinish() {
      counting = false
      send.text = "获取验证码"
      send.isEnabled = true
    }
  }
}
