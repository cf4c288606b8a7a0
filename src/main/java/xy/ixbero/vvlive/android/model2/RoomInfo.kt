/*
 * Base model carrying room and mic ids. @Expose(serialize = false) keeps them out of output only
 * when Gson is built to honour Expose annotations.
 */
package xy.ixbero.vvlive.android.model2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

open class RoomInfo {
    @SerializedName("roomid")
    @Expose(serialize = false)
    var roomId: String = ""

    @SerializedName("micid")
    @Expose(serialize = false)
    var micId: String = ""

    val hasRoomId: Boolean get() = roomId.isNotEmpty()
    val hasMicId: Boolean get() = micId.isNotEmpty()
}
