/*
 * Gson model of a post. prepareMedia must run after parsing to split mediaFiles into images and a
 * cover and to cap tags; until then images and cover are null.
 */
package xy.ixbero.vvlive.android.model2

import com.google.gson.annotations.SerializedName

class Post {
    @SerializedName("id")
    var id = ""
        private set
    @SerializedName("pubtime")
    var pubTime = ""
        private set
    @SerializedName("publisher")
    var publisher: User? = null
    @SerializedName("text")
    var text: String = ""
        private set
    @SerializedName("mediafiles")
    private var mediaFiles: List<ImageInfo>? = null
    @SerializedName("tags")
    var tags: List<String>? = null
        private set
    @SerializedName("commentcount")
    var commentCount: Int = 0
    @SerializedName("likecount")
    var likeCount: Int = 0
    @SerializedName("liked")
    var liked: Int = 0
    /**
     * Null rather than empty when there are no type-0 media; imageCount then reports 0.
     */
    @Transient
    var images: MutableList<ImageInfo>? = null
        private set
    @Transient
    var cover: ImageInfo? = null
        private set

    val isLiked: Boolean
        get() = liked == 1
    val imageCount: Int
        get() = if (images != null) images!!.size else 0

    fun hasTags(): Boolean {
        return tags != null && tags!!.isNotEmpty()
    }

    /**
     * Each call appends to images without clearing it, so call it once per object.
     */
    fun prepareMedia() {
        mediaFiles?.let {
            for (media in it) {
                // Type 0 entries are collected in order, type 1 entries overwrite cover so the
                // last one wins, and other types are dropped.
                if (media.type == 0) {
                    if (images == null) {
                        // Created lazily with room for 9 entries; it still grows past that.
                        images = ArrayList(9)
                    }
                    images!!.add(media)
                }
                else if (media.type == 1) {
                    cover = media
                }
            }
        }
        if (tags != null && tags!!.size > 3) {
            // Keeps the first three tags; subList returns a view over the parsed list.
            tags = tags!!.subList(0, 3)
        }
    }
}
