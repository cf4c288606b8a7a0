/*
 * Reads a payload's text body; when none is present it returns the literal placeholder "[Unknown
 * msg]" rather than null.
 */
package xy.ixbero.vvlive.android.ui.chating

import io.reactivex.functions.Function
import xy.ixbero.android.message.model.MessagePayload
import xy.ixbero.android.message.model.TextBody

object MessageTextExtractor : Function<MessagePayload, String> {
    override fun apply(it: MessagePayload): String {
        return it.getDataAs(TextBody::class.java)?.text ?: "[Unknown msg]"
    }
}
