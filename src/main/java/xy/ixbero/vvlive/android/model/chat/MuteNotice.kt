package xy.ixbero.vvlive.android.model.chat

import com.google.gson.annotations.SerializedName

/**
 * Room command 14: a user was muted (type != 0) or the mute was lifted (type 0); -1 means nothing.
 */
class MuteNotice {
    @SerializedName("type")
    private var type: Int = -1
    @SerializedName("entry")
    private var entry: MuteEntry? = null

    fun type(): Int = type

    fun entry(): MuteEntry? = entry
}
