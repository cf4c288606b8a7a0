/*
 * Gift event as deserialized by Gson, naming room, sender, receiver, the gift with its count and
 * hit count, and optionally a separate original gift.
 */
package xy.ixbero.vvlive.android.gift.model

import com.google.gson.annotations.SerializedName
import xy.ixbero.vvlive.android.enums.Room
import xy.ixbero.vvlive.android.model2.User

class GiftMessage {
    @SerializedName("room") var room : Room? = null
    private set
    @SerializedName("sender") var sender : User? = null
    @SerializedName("receiver") var receiver : User? = null
    @SerializedName("originalGift") private var originalGift : GiftItem? = null
    /**
     * Reading gift before it is set throws UninitializedPropertyAccessException.
     */
    @SerializedName("gift") lateinit var gift : GiftItem


    @SerializedName("count") var count = 0
    @SerializedName("hitCount") var hitCount = 0


    val hasOriginalGift get() = originalGift != null
}
