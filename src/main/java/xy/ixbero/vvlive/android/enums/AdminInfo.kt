/*
 * Gson-mapped holder pairing an integer admin type with an optional TimeSlot admin record.
 */
package xy.ixbero.vvlive.android.enums

import com.google.gson.annotations.SerializedName

class AdminInfo {
    @SerializedName("type")
    var type = -1
        private set

    @SerializedName("admin")
    var admin: TimeSlot? = null
        private set

}
