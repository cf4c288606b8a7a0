/*
 * JSON model of a user profile: it inherits the token from TokenBase and adds a nickname and an
 * avatar, both empty by default and read-only outside the class.
 */
package xy.ixbero.vvlive.android.account

import com.google.gson.annotations.SerializedName

/**
 * 用户信息， 包含token
 */
class UserProfile : TokenBase() {
    /**
     * 昵称
     */
    @SerializedName("nickname")
    var nickname: String = ""
        private set

    /**
     * 头像
     */
    @SerializedName("avatar")
    var avatar: String = ""
        private set
}
