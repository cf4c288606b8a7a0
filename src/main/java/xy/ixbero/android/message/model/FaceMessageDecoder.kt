/*
 * Decodes the JSON carried in a wrapped message's face element into a RandomValue. The result is
 * cached in the wrapper's extra field, so later calls for the same wrapper skip parsing. A
 * separate check reports whether a numeric type belongs to a fixed set of accepted values.
 */
package xy.ixbero.android.message.model

import app.json.JsonUtils
import xy.ixbero.android.util.Logger
import xy.ixbero.vvlive.android.model2.RandomValue
import java.nio.charset.Charset

object FaceMessageDecoder {
    private const val ENCODE_CHARSET = "UTF-8"

    fun isSupportedType(type: Int): Boolean {
        return when (type) {
            1, 7, 9, 11, 12, 13 -> true
            else -> false
        }
    }

    /**
     * Returns null when the wrapper holds no face element.
     */
    fun decodeFace(faceMessage: TimMessageWrapper): RandomValue? {
        var randomValue: RandomValue? = null
        if (faceMessage.hasFace()) {
            val element = faceMessage.face
            if (element != null) {
                // A RandomValue cached by an earlier call is returned as is. Any other extra value
                // is replaced by the parsed result below.
                if (faceMessage.extra is RandomValue) {
                    randomValue = faceMessage.extra as RandomValue
                } else {
                    // The face element's raw bytes are read as UTF-8 text before JSON parsing.
                    val s = String(element.data, Charset.forName(ENCODE_CHARSET))

                    if (Logger.isLogEnabled()) {
                        Logger.getDefault().debug("raw dump face: $s")
                    }
                    randomValue = JsonUtils.fromJson(s, RandomValue::class.java)
                    faceMessage.extra = randomValue
                }
            }
        }
        return randomValue
    }
}
