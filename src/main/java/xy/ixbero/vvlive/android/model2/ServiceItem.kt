/*
 * Gson model for a service listing. It holds the serving user, its category, its price and media.
 * Unit, type name and cover url are derived from the category and covers, with empty strings when
 * those are missing. The price texts are built on first read and then cached.
 */
package xy.ixbero.vvlive.android.model2

import com.google.gson.annotations.SerializedName

class ServiceItem {
    /**
     * Filled from the server key; reading it before it is set throws.
     */
    @SerializedName("server")
    lateinit var user: User

    @SerializedName("id")
    var id: String = ""

    @SerializedName("type")
    var type: Category? = null

    val typeName: String
        get() = type?.name ?: ""

    @SerializedName("level")
    var level: String = ""
        private set

    @SerializedName("coverimage")
    var covers: List<ImageInfo>? = null
        private set

    val coverUrl: String
        get() = covers?.firstOrNull()?.url ?: ""

    @SerializedName("price")
    var price: Int = 0

    var priceText: String? = null
        get() {
            if (field == null) {
                // Computed once from price; later changes to price do not update the cached text.
                field = Money.formatYuan(price)
            }
            return field
        }
        private set

    val unit: String
        get() = type?.unit ?: ""

    var priceWithUnit: String? = null
        get() {
            if (field == null) {
                // Built from priceText and unit on first read and then cached. When type is null,
                // unit is empty and the text ends with a slash.
                field = "$priceText/$unit"
            }
            return field
        }
        private set

    @SerializedName("servercount")
    var serverCount: Int = 0
        private set

    @SerializedName("rating")
    var rating: Float = 0f
        private set

    @SerializedName("video")
    var video: ImageInfo? = null
        private set

    @SerializedName("voice")
    var voice: ImageInfo? = null
        private set

    @SerializedName("introduction")
    var introduction: String = ""
        private set

    @SerializedName("tags")
    var tags: List<String>? = null
        private set

    @SerializedName("cornermark")
    var cornerMark: Int = 0

    companion object
}
