/*
 * Gson model for a user, extending RoomInfo. It adds profile, VIP, media, wallet and social
 * fields, plus two transient flags that are not sent or read by Gson. Equality, hashing and
 * toString use id, with toString also showing nickname. copyFrom and copyFromIfLoaded move only
 * the room and mic ids between instances.
 */
package xy.ixbero.vvlive.android.model2

import com.google.gson.annotations.SerializedName

open class User : RoomInfo() {

    companion object {
        /**
         * Maps 0 and 1 to the two labels; any other value, including the default -1 of gender,
         * gets the fallback label.
         */
        fun getGenderLabel(gender: Int): String {
            return when (gender) {
                0 -> "女"
                1 -> "男"
                else -> "太阳系生物"
            }
        }
    }

    @SerializedName("id")
    var id: String = ""

    @SerializedName("displayid")
    var displayId: String = ""

    @SerializedName("phone")
    var phone: String = ""
        private set

    @SerializedName("sign")
    var sign: String = ""

    @SerializedName("nickname")
    var nickname: String = ""

    @SerializedName("realname")
    var realName: String = ""
        private set

    @SerializedName("gender")
    var gender: Int = -1

    @SerializedName("headimage")
    var headImage: ImageInfo? = null

    fun getHeadImageUrl(): String? {
        return headImage?.url
    }

    @SerializedName("birthday")
    var birthday: String = ""
        private set

    @SerializedName("age")
    var age: Int = 0

    @SerializedName("vipstatus")
    var vipStatus: Int = 1
        private set

    @SerializedName("viplevel")
    var vipLevel: Int = 0
        private set

    @SerializedName("realmanverify")
    var realManVerify: Int = 0
        private set

    @SerializedName("tagline")
    var tagline: String = ""
        private set

    @SerializedName("occupation")
    var occupation: String = ""
        private set

    @SerializedName("school")
    var school: String = ""
        private set

    @SerializedName("interests")
    var interests: List<String>? = null
        private set

    @SerializedName("voice")
    var voice: ImageInfo? = null
        private set

    @SerializedName("album")
    var album: java.util.ArrayList<ImageInfo>? = null

    @SerializedName("wallet")
    var wallet: Wallet? = null

    @SerializedName("fans")
    var fans: Int = 0

    @SerializedName("lastactivetime")
    var lastActiveTime: Long = 0
        private set

    @SerializedName("distance")
    var distance: Int = 0
        private set

    /**
     * Defaults to -1 when absent; only 1 makes isFollowed true.
     */
    @SerializedName("follow")
    var follow = -1

    @SerializedName("idvip")
    var idVip: Int = 0
        private set

    @SerializedName("service")
    var services: List<String>? = null
        private set

    @Transient
    var isLoaded = false

    @Transient
    var isRefreshed = false

    val isFollowed: Boolean
        get() = follow == 1

    /**
     * Uses id when displayId is empty.
     */
    fun getDisplayName(): String {
        return if (displayId.isNullOrEmpty()) id else displayId
    }

    fun getDistanceText(): String {
        // Under 900 the value is shown in metres, so 850 gives "850m". From 900 on it is shown in
        // km with one decimal: 900 gives "0.9km" and 1234 gives "1.2km". String.format uses the
        // default locale, so the decimal mark can vary.
        return if (distance < 900) {
            distance.toString() + "m"
        } else {
            String.format("%.1fkm", distance / 1000f)
        }
    }

    /**
     * Copies only roomId and micId from RoomInfo; all other fields stay as they are.
     */
    fun copyFrom(user: User) {
        roomId = user.roomId
        micId = user.micId
    }

    fun copyFromIfLoaded(user: User) {
        // The copy happens only when this instance is loaded and the given one is not.
        if (isLoaded && !user.isLoaded) {
            copyFrom(user)
        }
    }

    /**
     * Matches any User with the same id, subclasses included, consistent with hashCode.
     */
    override fun equals(other: Any?): Boolean {
        return other != null && other is User && other.id == id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun toString(): String {
        return "User($id, $nickname)"
    }

    /**
     * Returns true when the ids differ, or when the ids match but the follow flags differ.
     */
    fun followStateChanged(other: User): Boolean = other != this || isFollowed != other.isFollowed

    fun isIdVip(): Boolean = idVip == 1
}
