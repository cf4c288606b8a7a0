/*
 * Gson model pairing an id with a name, both read-only from outside.
 */
package xy.ixbero.vvlive.android.model2

import com.google.gson.annotations.SerializedName

class NamedId {
    @SerializedName("id")
    var id: String = ""
        private set

    @SerializedName("name")
    var name: String = ""
        private set
}
