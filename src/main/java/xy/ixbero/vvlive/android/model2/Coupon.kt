/*
 * Gson model for a coupon that holds its limits, discount settings, state flags and validity
 * dates, and computes the discount for an amount. calculateDiscount reads the minimum amount, the
 * fixed amount or rate, and the cap together. The formatted dates are worked out from the raw date
 * strings on first read. Equality and hashing use only id.
 */
package xy.ixbero.vvlive.android.model2

import com.google.gson.annotations.SerializedName
import xy.ixbero.vvlive.android.ui.im.TimeFormatter

class Coupon {
    @SerializedName("minimalamount")
    var minimalAmount: Int = 0
        private set

    @SerializedName("maxdiscountamount")
    var maxDiscountAmount: Int = 0
        private set

    @SerializedName("fixeddiscountamount")
    var fixedDiscountAmount: Int = 0
        private set

    @SerializedName("discountrate")
    var discountRate: Float = 0f
        private set

    @SerializedName("overdue")
    var overdue: Int = 0
        private set

    val isUsed: Boolean
        get() = used == 1

    /**
     * Only the value 1 counts as overdue; 0, the default when the key is absent, or any other
     * value does not.
     */
    fun isOverdue() = overdue == 1

    @SerializedName("used")
    var used: Int = 0
        private set

    /**
     * A fixed amount of 0, including when the key is absent, selects the rate branch of
     * calculateDiscount.
     */
    val isPercentDiscount: Boolean
        get() = fixedDiscountAmount == 0

    /**
     * With discountRate 0.2 this gives 0.8.
     */
    val remainingRate: Float
        get() = 1f - discountRate

    @SerializedName("id")
    var id: String = ""
        private set

    @SerializedName("name")
    var name: String = ""
        private set

    @SerializedName("logo")
    var logo: String = ""
        private set

    @SerializedName("description")
    var description: String = ""
        private set

    @SerializedName("availablesince")
    var availableSince: String = ""
        private set

    @SerializedName("availableuntil")
    var availableUntil: String = ""
        private set

    @SerializedName("usedtime")
    var usedTime: String = ""
        private set

    /**
     * Returns the discount for the given amount, or 0 when the amount is below minimalAmount.
     * A percent discount is capped by maxDiscountAmount when that is positive.
     */
    fun calculateDiscount(amount: Int): Int {
        return when {
            // An amount equal to minimalAmount passes, because the comparison is strict.
            amount < minimalAmount -> 0
            !isPercentDiscount -> fixedDiscountAmount
            else -> {
                // With amount 1000 and discountRate 0.2, this gives 1000 * 0.8 = 800; toInt drops
                // any fraction.
                val discount = (amount * remainingRate).toInt()
                // A maxDiscountAmount of 0 or less means no cap; with a cap of 500, the 800 above
                // becomes 500.
                if (maxDiscountAmount > 0 && discount > maxDiscountAmount) {
                    maxDiscountAmount
                } else {
                    discount
                }
            }
        }
    }

    /**
     * Gson skips transient fields. The value is cached on first read, but an empty result from
     * stripTime leaves it empty, so it is worked out again on the next read.
     */
    @Transient
    var formattedSince: String = ""
        private set
        get() {
            if (field.isEmpty()) {
                field = TimeFormatter.stripTime(availableSince)
            }
            return field
        }


    @Transient
    var formattedUntil: String = ""
        private set
        get() {
            if (field.isEmpty()) {
                field = TimeFormatter.stripTime(availableUntil)
            }
            return field
        }

    /**
     * This is id-only equality, so two coupons with the same id are equal even if their other
     * fields differ, matching hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null || other !is Coupon) {
            return false
        }
        return if (this === other) true else id == other.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
