/*
 * Send states that ChatMessage.status maps from the SDK's message status.
 */
package xy.ixbero.android.chat.message

enum class SendStatus(private val code: Int) {
    Invalid(-1),
    Sending(1),
    SendSucc(2),
    SendFail(3),
    HasDeleted(4)
}
