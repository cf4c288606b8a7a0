package xy.ixbero.android.im.data.model

/**
 * Chat-room group commands (the type of a group message's payload).
 */
object GroupCommands {

    /**
     * Whether a command of this type is applied without the seq order check: only the seq sync
     * command (10), which carries the server's current seq itself.
     */
    fun isSeqFree(type: Int): Boolean = type == 10
}
