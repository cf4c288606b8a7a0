/*
 * Gson-mapped room notice holding an id, the notice text and an integer user role.
 */
package xy.ixbero.vvlive.android.enums

import com.google.gson.annotations.SerializedName

class RoomNotice {
    @SerializedName("id")
    private var id: String = ""
    @SerializedName("notice")
    var notice: String = ""
        private set
    @SerializedName("userrole")
    var userRole: Int = 0
        private set

}
