/*
 * Gson model pairing an rmb amount with its rmb limit; both are read-only outside deserialization.
 */
package xy.ixbero.vvlive.android.model2

import com.google.gson.annotations.SerializedName

class RechargeLimit {
    @SerializedName("rmb")
    var rmb: Int = 0
        private set
    @SerializedName("rmblimit")
    var rmbLimit: Int = 0
        private set
}
