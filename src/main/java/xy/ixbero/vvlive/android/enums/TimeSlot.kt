/*
 * Gson-mapped time range with an id; parseDt turns its since and until strings into cached Date
 * fields.
 */
package xy.ixbero.vvlive.android.enums

import com.google.gson.annotations.SerializedName
import xy.ixbero.vvlive.android.model2.User
import java.text.SimpleDateFormat
import java.util.Date

class TimeSlot {
    @SerializedName("id")
    var id: String = ""
    @SerializedName("since")
    private var since: String = ""
    @SerializedName("until")
    var until: String = ""
        private set

    @Transient
    var owner: User? = null

    @Transient
    var sinceDt: Date? = null
    @Transient
    var untilDt: Date? = null

    /**
     * Each date is parsed once, and an empty string leaves its Date null. The lock on the shared
     * SimpleDateFormat is needed because that class is not thread-safe. A malformed string throws
     * ParseException.
     */
    fun parseDt() {
        synchronized(DF) {
            if (sinceDt == null && !since.isNullOrEmpty()) {
                sinceDt = DF.parse(since)
            }
            if (untilDt == null && !until.isNullOrEmpty()) {
                untilDt = DF.parse(until)
            }
        }
    }


    companion object {
        val DF = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    }
}
