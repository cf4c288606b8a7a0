/*
 * Gson model for a compact user profile that toUser turns into a User. It copies the ids,
 * nickname, gender and age, and wraps the head image URL in an ImageInfo.
 */
package xy.ixbero.vvlive.android.model2

import com.google.gson.annotations.SerializedName

class UserProfile {
    @SerializedName("id")
    private var id: String = ""

    @SerializedName("displayid")
    private var displayId: String = ""

    @SerializedName("nickname")
    private var nickname: String? = null

    @SerializedName("headimageurl")
    private var headImageUrl: String? = null

    @SerializedName("gender")
    private var gender: Int = -1

    @SerializedName("age")
    private var age: Int = 0

    @SerializedName("birthday")
    private var birthday: String = ""

    fun toUser(): User {
        val user = User()
        user.id = id
        user.displayId = displayId
        // A null nickname becomes an empty string, since User.nickname is non-null.
        user.nickname = nickname ?: ""
        user.gender = gender
        user.age = age

        // headImage stays null when the URL is null or empty.
        if (!headImageUrl.isNullOrEmpty()) {
            user.headImage = ImageInfo().apply {
                url = headImageUrl ?: ""
            }
        }
        return user
    }
}
