/*
 * Gson-mapped room state carried as a BaseMessage: host, mic list, admins and mutes, plus
 * transient fields filled on the client. findMic looks up mics by slot through a SparseArray built
 * on its first call. refreshMicAvatarUrls derives avatar URLs for the users on non-host mics.
 * Display id and display name fall back to id and to the host nickname. A fixed companion table
 * lists the known room types.
 */
package xy.ixbero.vvlive.android.enums

import android.util.SparseArray
import com.google.gson.annotations.SerializedName
import xy.ixbero.vvlive.android.model.chat.MuteEntry
import xy.ixbero.android.message.model.BaseMessage
import xy.ixbero.android.util.Logger
import xy.ixbero.vvlive.android.model2.User

class Room : BaseMessage() {
    @SerializedName("id")
    var id: String = ""
        private set
    private var alias: String = ""
    @SerializedName("createtime")
    private var createTime: String = ""
    /**
     * Starts at -1, so isPublicMuted stays false until the server sends 1.
     */
    @SerializedName("publicmuted")
    private var publicMuted = -1
    @SerializedName("name")
    var name: String = ""
    @SerializedName("notice")
    var notice: String = ""
    @SerializedName("opentime")
    private var openTime: String = ""

    @SerializedName("roomtype")
    var roomType = -1

    @Transient
    var active = false
    @SerializedName("usercount")
    var userCount = 0
        private set
    @SerializedName("popularity")
    var popularity = 0
    @SerializedName("contribution")
    var contribution = 0
    @SerializedName("host")
    var host: User? = null
        private set
    @SerializedName("islocked")
    private var locked = 0
    @SerializedName("status")
    var status = 0
        private set
    @SerializedName("mics")
    var mics: List<Mic>? = null
        private set
    @SerializedName("admins")
    var admins: List<TimeSlot>? = null

    /**
     * The muted users of the room.
     */
    @SerializedName("mutes")
    var mutes: MutableList<MuteEntry>? = null

    @Transient
    var micAvatarUrls: List<String>? = null

    /**
     * Maps slot index to Mic; filled on the first findMic call and reused by every later one.
     */
    @Transient
    private var micBySlot: SparseArray<Mic?>? = null

    fun setLocked(locked: Int) {
        this.locked = locked
    }

    fun getDisplayId(): String? {
        return if (alias.isNullOrEmpty()) id else alias
    }

    fun isLocked(): Boolean {
        return locked == 0x1
    }

    fun isPublicMuted(): Boolean {
        return publicMuted == 0x1
    }

    class RoomType {
        @SerializedName("id")
        var id = -1
            private set
        @SerializedName("name")
        var name = ""
            private set
        @Transient
        var color = 0xff039be5.toInt()
        @SerializedName("status")
        private var status = 1

        constructor() {

        }

        constructor(id: Int, color: Int, name: String) {
            this.id = id
            this.color = color
            this.name = name
        }


        /**
         * Status defaults to 1, so a type is enabled unless the server sends 0.
         */
        fun isEnabled(): Boolean {
            return status != 0
        }

    }

    /**
     * Prefers name. Otherwise it uses the host nickname plus a fixed suffix. It returns an empty
     * string when there is no host or the nickname is null.
     */
    fun getDisplayName(): String? {
        if (!name.isNullOrEmpty()) {
            return name
        } else if (host != null) {
            if (host!!.nickname != null) {
                return host!!.nickname + "的房间"
            }

            return ""
        }
        return ""
    }

    /**
     * Returns the mic whose index equals slot, or null when mics is null or no mic has that index.
     * For mics indexed 0 to 7, a first findMic(3) builds the map and returns the mic at index 3.
     * If two mics share an index, the later one in the list wins.
     */
    fun findMic(slot: Int): Mic? {
        if (mics == null) {
            return null
        }
        if (micBySlot == null) {
            synchronized(this) {
                if (Logger.isLogEnabled()) {
                    Logger.getDefault().debug("mic size " + mics!!.size)
                }
                var sa = SparseArray<Mic?>(mics!!.size)
                for (m in mics!!) {
                    sa.put(m.index, m)
                }
                micBySlot = sa
            }
        }

        return micBySlot!!.get(slot)
    }

    /**
     * Mics held by the host are dropped. Mics with no user, or whose user has no head image URL,
     * add no entry, so the list can be shorter than mics.
     */
    fun refreshMicAvatarUrls() {
        this.micAvatarUrls = mics?.filter {
            it.user?.id != this.host?.id
        }?.mapNotNull { it.user?.getHeadImageUrl() }
    }

    /**
     * Compares userId with each admin TimeSlot id; null admins gives false.
     */
    fun isAdmin(userId: String): Boolean {
        return admins?.any { it.id == userId } ?: false

    }

    companion object {

        /**
         * Entries use the secondary constructor because color is transient and cannot come from
         * JSON.
         */
        private val roomTypes: Array<RoomType> = arrayOf(
                RoomType(0x1, 0xff039be5.toInt(), "陪玩"),
                RoomType(0x2, 0xffdb35e5.toInt(), "交友"),
                RoomType(0x3, 0xffe535e5.toInt(), "娱乐"),
                RoomType(0x4, 0xff6ac945.toInt(), "电台"),
                RoomType(0x5, 0xfff1a725.toInt(), "王者"),
                RoomType(0x6, 0xfff1a725.toInt(), "球球"),
                RoomType(0x7, 0xfff1a725.toInt(), "吃鸡"),
                RoomType(0x8, 0xfff1a725.toInt(), "终结者2"),
                RoomType(0x9, 0xfff1a725.toInt(), "荒野行动")
        )

        /**
         * Returns the shared array itself, so a caller's change to it is seen by every later
         * caller.
         */
        fun getRoomTypes(): Array<RoomType> {
            return this.roomTypes
        }

    }
}
