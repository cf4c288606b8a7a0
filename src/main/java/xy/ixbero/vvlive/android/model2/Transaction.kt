/*
 * Gson model of a wallet transaction. amountText formats the fen amount through Money and caches
 * it, and a negative type marks an expense.
 */
package xy.ixbero.vvlive.android.model2

import com.google.gson.annotations.SerializedName

class Transaction {
    @SerializedName("type")
    private var type: Int = 0
    @SerializedName("amount")
    var amount: Int = 0
        private set
    @SerializedName("id")
    private var id = ""
    @SerializedName("description")
    var description = ""
        private set
    @SerializedName("createtime")
    var createTime = ""
        private set

    @Transient
    private var amountTextCache = ""

    val amountText: String
        get() {
            if (amountTextCache == "") {
                // e.g. 123456 fen becomes "1234.56" and then "1,234.56".
                amountTextCache = Money.addThousandsSeparators(Money.formatFen(amount))
            }
            return amountTextCache
        }

    val isExpense: Boolean
        get() = type < 0
}
