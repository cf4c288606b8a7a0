/*
 * Base JSON model holding a token that outside code can only read.
 */
package xy.ixbero.vvlive.android.account

import com.google.gson.annotations.SerializedName

open class TokenBase {
    @SerializedName("token")
    var token: String = ""
        private set

}
