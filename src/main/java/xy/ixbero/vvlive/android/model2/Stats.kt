/*
 * Gson model of like and comment counts; -1 remains when a field is absent from the JSON, and
 * isLike has no accessor.
 */
package xy.ixbero.vvlive.android.model2

import com.google.gson.annotations.SerializedName

class Stats {
    @SerializedName("likecount")
    var likeCount = -1
        private set
    @SerializedName("commentcount")
    var commentCount = -1
        private set
    @SerializedName("islike")
    private var isLike = -1
}
