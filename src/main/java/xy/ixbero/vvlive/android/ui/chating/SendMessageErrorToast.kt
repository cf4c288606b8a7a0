/*
 * Shows a short toast through the app context when sending a message fails.
 */
package xy.ixbero.vvlive.android.ui.chating

import android.content.Context
import android.widget.Toast
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.util.ErrorCodeException as ApiException

private object SendMessageErrorToast : (Throwable?) -> Unit {
	override fun invoke(throwable: Throwable?) {
		val ctx = AppComponentHolder.appc.getContext()
		// Coded errors show their user message; anything else shows a generic text with the
		// throwable's message, which may be null.
		val text = if (throwable is ApiException) throwable.userMessage else "消息发送失败 - ${throwable?.message}"

		// Auth API errors also add their error code to the text.
		if (throwable is xy.ixbero.vvlive.android.auth.ApiException) {
			Toast.makeText(ctx, "$text ${throwable.error.errcode}", Toast.LENGTH_SHORT)
					.show()
		} else {
			Toast.makeText(ctx, text, Toast.LENGTH_SHORT)
					.show()
		}
	}
}
