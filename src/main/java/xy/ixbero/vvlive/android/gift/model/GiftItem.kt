/*
 * Gift catalog entry mapped from JSON by Gson; GiftManager compares effectsUuid with a local
 * package version to decide on a download and uses effects as the download source.
 */
package xy.ixbero.vvlive.android.gift.model

import com.google.gson.annotations.SerializedName

class GiftItem {
    @SerializedName("id") var id = ""
        private set
    @SerializedName("name") var name = ""
        private set
    @SerializedName("price") var price = 0
        private set
    @SerializedName("previewimg1x") var previewImg1x = ""
        private set
    @SerializedName("previewimg2x") private var previewImg2x = ""
    @SerializedName("previewimg3x") private var previewImg3x = ""
    @SerializedName("effectsuuid") var effectsUuid = ""
        private set
    @SerializedName("effects") var effects = ""
        private set
    @SerializedName("randomgift") private var randomGift = 0

    /**
     * Any nonzero randomgift value, not just 1, counts as random.
     */
    val isRandomGift get() = randomGift != 0
}
