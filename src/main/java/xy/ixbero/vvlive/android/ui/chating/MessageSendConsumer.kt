package xy.ixbero.vvlive.android.ui.chating

import com.tencent.TIMMessage
import xy.ixbero.android.message.observer.MessageNotifier

private class MessageSendConsumer(private val message: TIMMessage) : (TIMMessage) -> Unit {
	override fun invoke(emitted: TIMMessage) {
		// Notifies with the message given at construction; the emitted message is ignored.
		MessageNotifier.notifyMessage(message)
	}
}
