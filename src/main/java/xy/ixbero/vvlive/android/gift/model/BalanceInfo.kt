/*
 * JSON model of an account balance; balance stays -1 when the JSON omits it, and parentid and
 * parcelid are kept private.
 */
package xy.ixbero.vvlive.android.gift.model

import com.google.gson.annotations.SerializedName

/**
 * 余额信息
 */
class BalanceInfo {

    @SerializedName("balance")
    var balance: Int = -1
        private set

    @SerializedName("parentid")
    private var parentId: String = ""
    @SerializedName("parcelid")
    private var parcelId: String = ""
}
