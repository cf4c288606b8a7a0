/*
 * Gson model for a category record, holding its status, id, name, logo and unit as read from JSON
 * keys of the same names.
 */
package xy.ixbero.vvlive.android.model2

import com.google.gson.annotations.SerializedName

class Category {
    @SerializedName("status")
    var status: Int = 0

    @SerializedName("id")
    var id: String = ""

    @SerializedName("name")
    var name: String = ""

    @SerializedName("logo")
    var logo: String = ""

    @SerializedName("unit")
    var unit: String = ""
}
