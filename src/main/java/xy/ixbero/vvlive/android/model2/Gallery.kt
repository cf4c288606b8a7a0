/*
 * Gson model for a gallery entry with cover images, an optional voice and video clip, and an
 * introduction. firstCover is the safe way to reach the covers when the JSON may lack them.
 */
package xy.ixbero.vvlive.android.model2

import com.google.gson.annotations.SerializedName

class Gallery {
    @SerializedName("id")
    private var id: String = ""

    @SerializedName("name")
    private var name: String = ""

    @SerializedName("coverimage")
    lateinit var cover: java.util.ArrayList<ImageInfo>
        private set

    /**
     * This returns null when coverimage was never set or is an empty list, instead of throwing on
     * the unset lateinit.
     */
    val firstCover: ImageInfo?
        get() = if (::cover.isInitialized) cover.firstOrNull() else null

    @SerializedName("voice")
    var voice: ImageInfo? = null
        private set

    @SerializedName("video")
    var video: ImageInfo? = null
        private set

    @SerializedName("introduction")
    var introduction: String? = null
        private set
}
