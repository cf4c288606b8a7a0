/*
 * Gson model of a feed moment with publisher, text, media list and like state. findCover must be
 * called after parsing to fill cover from the media list, because cover stays null until then.
 */
package xy.ixbero.vvlive.android.model2

import com.google.gson.annotations.SerializedName

class Moment {
    @SerializedName("id")
    var id: String = ""
        private set

    @SerializedName("pubtime")
    var pubTime: String = ""
        private set

    @SerializedName("publisher")
    var publisher: User? = null
        private set

    @SerializedName("text")
    var text: String = ""
        private set

    /**
     * Returns the plain text until a formatted value is assigned; assigning null brings back that
     * fallback.
     */
    @Transient
    var displayText: CharSequence? = null
        get() = if (field != null) field!! else text

    @SerializedName("mediafiles")
    private var mediaFiles: List<ImageInfo>? = null
    @Transient
    var cover: ImageInfo? = null
        private set

    @SerializedName("likecount")
    var likeCount: Int = 0
    @SerializedName("liked")
    var liked: Int = 0

    /**
     * Only a value of exactly 1 counts as liked.
     */
    val isLiked: Boolean
        get() = liked == 1

    fun findCover() {
        mediaFiles?.let {
            // The loop does not stop at a match, so the last media of type 1 wins; with no such
            // media, cover keeps its previous value.
            for (media in it) {
                if (media.type == 1) {
                    cover = media
                }
            }
        }
    }
}
