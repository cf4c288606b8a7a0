/*
 * Wraps a Gson-mapped text string as a CharSequence. Length, indexing, subsequences and toString
 * are all forwarded to that string, so a body can be passed wherever text is expected.
 */
package xy.ixbero.android.message.model

import com.google.gson.annotations.SerializedName

open class TextBody : CharSequence {
    @SerializedName("text")
    var text: String = ""
        /**
         * The text is set only through a constructor or by Gson, and defaults to empty.
         */
        private set

    constructor() {}

    constructor(text: String) {
        this.text = text
    }

    override val length: Int
        get() = text.length

    override fun get(index: Int): Char {
        return text[index]
    }

    override fun toString(): String {
        return text
    }

    override fun subSequence(startIndex: Int, endIndex: Int): CharSequence {
        return text.subSequence(startIndex, endIndex)
    }
}
