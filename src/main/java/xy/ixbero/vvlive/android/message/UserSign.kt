/*
 * Holds a Tencent Cloud user signature read from the JSON field usersig; equality and the hash
 * depend only on that string, and toString labels it QcSign.
 */
package xy.ixbero.vvlive.android.message

import com.google.gson.annotations.SerializedName

class UserSign(sign: String = "") {
    /**
     * 腾讯云签名
     */
    @SerializedName("usersig")
    var userSig: String = sign
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is UserSign) return false

        if (userSig != other.userSig) return false

        return true
    }

    override fun hashCode(): Int {
        return userSig.hashCode()
    }

    override fun toString(): String {
        return "QcSign(sign=$userSig)"
    }
}
