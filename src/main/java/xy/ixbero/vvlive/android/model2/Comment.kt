/*
 * Gson model of a user comment with rating and text. The date property derives a date-only string
 * from commentTime and caches it.
 */
package xy.ixbero.vvlive.android.model2

import com.google.gson.annotations.SerializedName

class Comment {
    @SerializedName("id")
    var id: String = ""
        private set

    @SerializedName("userid")
    private var userId = ""
    @SerializedName("headimage")
    private var headImage: ImageInfo? = null
    /**
     * Null whenever the JSON had no headimage object.
     */
    val headImageUrl: String?
        get() = headImage?.url

    @SerializedName("nickname")
    var nickname: String = ""
        private set
    @SerializedName("rating")
    var rating: Int = 0
        private set
    @SerializedName("comment")
    var comment: String = ""
        private set
    @SerializedName("commenttime")
    private var commentTime = ""

    /**
     * Cache for date; null means it has not been derived yet.
     */
    private var dateText: String? = null

    val date: String?
        get() {
            if (dateText == null) {
                // Keeps the text before the first space, so "x y" gives "x"; with no space, or a
                // space at index 0, the whole commentTime is used.
                val index = commentTime.indexOf(' ')
                dateText = if (index > 0) {
                    commentTime.substring(0, index)
                }
                else {
                    commentTime
                }
            }
            return dateText
        }
}
