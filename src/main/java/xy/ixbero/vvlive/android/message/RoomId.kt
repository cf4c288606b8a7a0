/*
 * Data class wrapping the JSON roomid field, defaulting to 0, with a shorter toString.
 */
package xy.ixbero.vvlive.android.message

import com.google.gson.annotations.SerializedName

data class RoomId(@SerializedName("roomid") val roomId: Int = 0) {
    override fun toString(): String {
        return "Room(id=$roomId)"
    }
}
