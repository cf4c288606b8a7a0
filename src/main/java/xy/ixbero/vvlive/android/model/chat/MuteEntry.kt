package xy.ixbero.vvlive.android.model.chat

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * One muted user of a chat room: who, since when, and until when (null: no end).
 */
class MuteEntry {
    @SerializedName("userid")
    private var userId: String? = null
    @SerializedName("start")
    private var start: Date? = null
    @SerializedName("end")
    private var end: Date? = null

    fun userId(): String? = userId

    fun setUserId(userId: String?) {
        this.userId = userId
    }

    fun start(): Date? = start

    fun setStart(start: Date?) {
        this.start = start
    }

    fun end(): Date? = end

    fun setEnd(end: Date?) {
        this.end = end
    }

    /**
     * Milliseconds from start to end; 0 without an end.
     */
    fun duration(): Long {
        val s = start ?: return 0L
        val e = end ?: return 0L
        return e.time - s.time
    }
}
