/*
 * Gson model holding an id and an integer value, with a readable toString.
 */
package xy.ixbero.vvlive.android.model2

import com.google.gson.annotations.SerializedName

class RandomValue {
    @SerializedName("id")
    var id: String = ""
        private set

    /**
     * Stays -1 when the JSON has no value key.
     */
    @SerializedName("value")
    var value: Int = -1
        private set

    override fun toString(): String {
        return "RandomValue(id='$id', value=$value)"
    }
}
