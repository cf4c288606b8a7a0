/*
 * Gson model for a media item (image, voice or video) with its size, length, preview and url, plus
 * helpers for display.
 */
package xy.ixbero.vvlive.android.model2

import com.google.gson.annotations.SerializedName

class ImageInfo {
    @SerializedName("type")
    var type: Int = 0
        private set

    @SerializedName("length")
    var length: Int = 0
        private set

    /**
     * Rounds length / 1000 to the nearest whole number: 1499 gives 1, 1500 gives 2.
     */
    val lengthInSeconds: Int
        get() = (length + 500) / 1000

    @SerializedName("width")
    var width: Int = 0
        private set

    @SerializedName("height")
    var height: Int = 0
        private set

    @SerializedName("id")
    var id: String = ""
        private set

    @SerializedName("preview")
    var preview: String = ""
        private set

    /**
     * Falls back to url when preview is empty.
     */
    val displayPreview: String
        get() = if (!preview.isNullOrEmpty()) preview else url

    @SerializedName("url")
    var url: String = ""

    fun hasId() = !id.isNullOrEmpty()

    companion object
}
