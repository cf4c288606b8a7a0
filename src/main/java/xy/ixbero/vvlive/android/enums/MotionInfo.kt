/*
 * Gson-mapped holder for a gift message carried under the motion key.
 */
package xy.ixbero.vvlive.android.enums

import com.google.gson.annotations.SerializedName
import xy.ixbero.vvlive.android.gift.model.GiftMessage

class MotionInfo {
    @SerializedName("motion")
    var motion: GiftMessage? = null
        private set

}
