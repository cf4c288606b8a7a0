/*
 * Wraps the stored message in a TimMessageWrapper when called; the value must be a TIMMessage, or
 * the cast throws.
 */
package xy.ixbero.vvlive.android.ui.chating

import com.tencent.TIMMessage
import java.util.concurrent.Callable
import xy.ixbero.android.message.model.TimMessageWrapper

private class MessageWrapperCallable(private val message: Any) : Callable<TimMessageWrapper> {
	override fun call(): TimMessageWrapper {
		return TimMessageWrapper(message as TIMMessage)
	}
}
