/*
 * Message wrapper whose only payload is one Mic deserialized from the mic key.
 */
package xy.ixbero.vvlive.android.enums

import com.google.gson.annotations.SerializedName
import xy.ixbero.android.message.model.BaseMessage

class MicInfo : BaseMessage() {
    @SerializedName("mic")
    var mic: Mic? = null
        private set

}
