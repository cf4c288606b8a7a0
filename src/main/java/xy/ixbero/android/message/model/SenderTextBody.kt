/*
 * Extends the text body with a Gson-mapped sender user; the constructors use TextBody's.
 */
package xy.ixbero.android.message.model

import com.google.gson.annotations.SerializedName
import xy.ixbero.vvlive.android.model2.User

class SenderTextBody: TextBody{
    @SerializedName("sender")
    var sender: User? = null

    constructor()
    constructor(text: String) : super(text)
}
