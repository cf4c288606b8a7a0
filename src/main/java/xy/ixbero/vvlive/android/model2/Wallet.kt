/*
 * Gson model of wallet totals as Long values; diamonds is the only field without a private setter,
 * so it alone can be updated outside deserialization.
 */
package xy.ixbero.vvlive.android.model2

import com.google.gson.annotations.SerializedName

class Wallet {
    @SerializedName("balance")
    var balance: Long = 0
        private set
    @SerializedName("income")
    var income: Long = 0
        private set
    @SerializedName("totalspend")
    var totalSpend: Long = 0
        private set
    @SerializedName("diamonds")
    var diamonds: Long = 0
    @SerializedName("charmticket")
    var charmTicket: Long = 0
        private set
}
