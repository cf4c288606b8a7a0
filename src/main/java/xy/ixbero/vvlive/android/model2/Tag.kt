/*
 * Gson model of a tag; only the tag text is readable, while the numeric id stays private.
 */
package xy.ixbero.vvlive.android.model2

import com.google.gson.annotations.SerializedName

class Tag {
    @SerializedName("id")
    private var id = -1

    @SerializedName("tag")
    var tag = ""
        private set
}
