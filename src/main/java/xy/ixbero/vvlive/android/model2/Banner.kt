/*
 * Gson model of a banner image with its size, colour and an action stored as a JSON string. The
 * action property parses that string into a CustomAction on first read and caches the result.
 */
package xy.ixbero.vvlive.android.model2

import com.google.gson.annotations.SerializedName
import app.json.JsonUtils
import xy.ixbero.android.chat.message.CustomAction

open class Banner {
    @SerializedName("id")
    var id: String = ""
        private set

    @SerializedName("name")
    var name: String = ""
        private set

    @SerializedName("imageurl")
    var imageUrl: String = ""
        private set

    @SerializedName("imagewidth")
    var width: Int = 0
        private set

    @SerializedName("imageheight")
    var height: Int = 0
        private set

    @SerializedName("bgcolor")
    private var bgColor: String = ""

    @SerializedName("action")
    private var actionJson: String = ""

    /**
     * Transient, so Gson neither reads nor writes the parsed action.
     */
    @Transient
    private var cachedAction: CustomAction? = null

    val action: CustomAction?
        get() {
            // While the cache is still null, every read calls JsonUtils.fromJson again on the same
            // string.
            if (cachedAction == null) {
                cachedAction = JsonUtils.fromJson(actionJson, CustomAction::class.java)
            }
            return cachedAction
        }

    @SerializedName("alt")
    private var alt = ""

    @SerializedName("pubtime")
    private var pubTime = ""
}
