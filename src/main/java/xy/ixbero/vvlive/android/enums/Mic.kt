/*
 * Gson-mapped state of one mic slot (index, id, occupant, mute flag and status), with a copy into
 * a new object and an in-place overwrite from another Mic.
 */
package xy.ixbero.vvlive.android.enums

import com.google.gson.annotations.SerializedName
import xy.ixbero.vvlive.android.model2.User

class Mic {
    @SerializedName("ismuted")
    var muted: Int = 0
    @SerializedName("index")
    var index: Int = -1
        private set
    @SerializedName("id")
    var id: String = ""
        private set
    @SerializedName("user")
    var user: User? = null
    @SerializedName("status")
    var status: Int = 0

    companion object

    /**
     * Only 0 counts as unmuted; any other ismuted value means muted.
     */
    fun isUnmuted(): Boolean {
        return this.muted == 0
    }

    fun isActive(): Boolean {
        return status == 1
    }

    /**
     * The new Mic gets the same User reference as this one, so the user object is shared by both.
     */
    fun copy(): Mic {
        val mic = Mic()
        mic.muted = this.muted
        mic.index = this.index
        mic.id = this.id
        mic.user = this.user
        mic.status = this.status
        return mic
    }

    fun copyFrom(other: Mic) {
        this.muted = other.muted
        this.index = other.index
        this.id = other.id
        this.user = other.user
        this.status = other.status
    }
}
