package xy.ixbero.vvlive.android.ui.im

import xy.ixbero.android.chat.message.ChatMessage
import xy.ixbero.android.chat.message.CustomMessage
import xy.ixbero.android.chat.message.ImageMessage
import xy.ixbero.android.chat.message.SoundMessage
import xy.ixbero.android.chat.message.TextMessage

/**
 * The chat list's view types: the content type in the low byte (1 text, 2 image, 3 voice,
 * 5 custom action, 0 anything else) and a flag above it for the user's own messages.
 */
object ChatItemHelper {
    private const val EXTENDED = 0x100

    @JvmStatic
    fun typeCode(msg: ChatMessage): Int = when (msg) {
        is TextMessage -> 1
        is ImageMessage -> 2
        is SoundMessage -> 3
        is CustomMessage -> 5
        else -> 0
    }

    @JvmStatic
    fun withExtendedFlag(type: Int): Int = getType(type) or EXTENDED

    @JvmStatic
    fun getType(type: Int): Int = getLowByte(type)

    @JvmStatic
    fun getLowByte(viewType: Int): Int = viewType and 0xFF

    @JvmStatic
    fun isExtended(viewType: Int): Boolean = viewType and EXTENDED != 0
}
