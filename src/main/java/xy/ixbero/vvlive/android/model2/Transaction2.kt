/*
 * Gson model carrying a record id and a transaction id; open so other models can extend it.
 */
package xy.ixbero.vvlive.android.model2

import com.google.gson.annotations.SerializedName

open class Transaction2 {

    @SerializedName("id")
    var id: String = ""
        private set

    @SerializedName("transaction_id")
    var transactionId: String = ""
        private set
}
