/*
 * Gson model holding the usertalent and talent category lists; each count returns 0 when its list
 * is absent from the JSON.
 */
package xy.ixbero.vvlive.android.model2

import com.google.gson.annotations.SerializedName

class TalentList {
    @SerializedName("usertalent")
    var userTalent: ArrayList<Category>? = null
        private set
    @SerializedName("talent")
    var talent: ArrayList<Category>? = null
        private set

    val userTalentCount: Int
        get() = userTalent?.size ?: 0
    val talentCount: Int
        get() = talent?.size ?: 0
}
