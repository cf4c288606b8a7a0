/*
 * Gson model of metadata.json; FaceCache fills the two transient fields after parsing.
 */
package xy.ixbero.vvlive.android.face.cache

import com.google.gson.annotations.SerializedName

class FaceData {
    @SerializedName("faces")
    var faces: List<WebpConfig> = listOf()

    @Transient
    var resolvedFaces: List<WebpConfig> = listOf()

    @Transient
    var version: String = ""
}
