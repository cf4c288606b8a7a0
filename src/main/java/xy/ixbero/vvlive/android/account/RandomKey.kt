/*
 * Holds a random string read from the JSON field "random" and uses it to salt phone numbers into
 * SHA-256 digests; two instances are equal exactly when their strings match.
 */
package xy.ixbero.vvlive.android.account

import com.google.gson.annotations.SerializedName
import okio.ByteString

/**
 * 随机串
 */
class RandomKey(key: String = "") {

    @SerializedName("random")
    private var randomKey: String = key

    fun hashPhone(phone: String): String {
        // Hashes the UTF-8 bytes of "acme", the random key and the phone, joined without
        // separators, and returns the digest as lowercase hex.
        return ByteString.encodeUtf8("${"acme"}$randomKey$phone").sha256().hex()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is RandomKey) return false

        if (randomKey != other.randomKey) return false

        return true
    }

    override fun hashCode(): Int {
        return randomKey.hashCode()
    }

    override fun toString(): String {
        return "RandomKey(key=$randomKey)"
    }


}
