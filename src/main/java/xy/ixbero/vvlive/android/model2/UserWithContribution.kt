/*
 * Gson model for a user with two scores, contribution and charm tickets. isShowContribution
 * chooses which one score returns. Equality and hashing cover all four fields, so changing the
 * flag changes both.
 */
package xy.ixbero.vvlive.android.model2

import com.google.gson.annotations.SerializedName

class UserWithContribution {
    @SerializedName("user")
    var user: User? = null
        private set

    @SerializedName("contribution")
    var contribution = 0
        private set

    @SerializedName("charmticket")
    var charmTicket = 0
        private set

    var isShowContribution = false

    /**
     * For example, with contribution 30 and charmTicket 7, this returns 30 when the flag is set
     * and 7 otherwise.
     */
    val score: Int
        get() = if (isShowContribution) contribution else charmTicket

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UserWithContribution) return false

        // User equality compares only ids, so other user fields are ignored here.
        if (user != other.user) return false
        if (contribution != other.contribution) return false
        if (charmTicket != other.charmTicket) return false
        if (isShowContribution != other.isShowContribution) return false

        return true
    }

    override fun hashCode(): Int {
        // The usual 31-multiplier combination over the same four fields as equals; a null user
        // adds 0.
        var result = user?.hashCode() ?: 0
        result = 31 * result + contribution
        result = 31 * result + charmTicket
        result = 31 * result + if (isShowContribution) 1 else 0
        return result
    }

    override fun toString(): String {
        return "UserWithContribution(user=$user, contribution=$contribution, charmticket=$charmTicket, showContribution=$isShowContribution)"
    }
}
