/*
 * Pairs an optional file with a byte size; it counts as valid only when a file is set and the size
 * is positive.
 */
package xy.ixbero.vvlive.android.media

import java.io.File

class CachedFile {
    var file: File? = null
    var size: Long = 0

    fun reset() {
        file = null
        size = 0
    }

    fun resetSize() {
        size = 0
    }

    fun hasFile(): Boolean = file != null
    fun isValid() = hasFile() && size > 0
}
