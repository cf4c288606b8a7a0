/*
 * Gson model of a bank card; bank name and card number are readable, while city and branch are set
 * only by deserialization.
 */
package xy.ixbero.vvlive.android.model2

import com.google.gson.annotations.SerializedName

class BankCardInfo {
    @SerializedName("bank")
    var bankName: String = ""
        private set

    @SerializedName("city")
    private var city: String = ""

    @SerializedName("branch")
    private var branch: String = ""

    @SerializedName("cardnum")
    var cardNum: String = ""
        private set
}
