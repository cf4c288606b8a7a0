/*
 * Gson-mapped attachment: id and url come from JSON, while localPath is transient and never
 * serialized.
 */
package xy.ixbero.vvlive.android.model2

import com.google.gson.annotations.SerializedName

class Attachment {
    @SerializedName("id")
    var id = ""
    @SerializedName("url")
    var url = ""

    @Transient
    var localPath = ""

    /**
     * True once either a server id or a local path is set; url is not checked.
     */
    fun hasContent(): Boolean {
        return id.length > 0 || localPath.length > 0
    }
}
