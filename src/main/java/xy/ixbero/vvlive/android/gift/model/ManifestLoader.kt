/*
 * Loads a gift animation package from a directory: it reads manifest.json into an AnimResource,
 * fills its version from the VERSION file, sets its root directory and prepares its frames. A
 * missing, empty or unparseable manifest raises ManifestException.
 */
package xy.ixbero.vvlive.android.gift.model

import app.json.JsonUtils
import okio.Okio
import java.io.File
import java.io.FileNotFoundException

class ManifestLoader {
    companion object {}

    class ManifestException(msg: String, e: Throwable?) : Exception(msg, e)

    fun loadManifest(dir: File): AnimResource {
        val manifest = File(dir, "manifest.json")
        if (!manifest.exists()) {
            throw ManifestException("manifest.json no found", FileNotFoundException("manifest.json not found in $dir"))
        }

        val content = Okio.buffer(Okio.source(manifest)).use {
            it.readUtf8()
        }
        if (content.isEmpty()) {
            throw ManifestException("manifest.json is empty", null)
        }

        val res = JsonUtils.fromJson(content, AnimResource::class.java)
                ?: throw ManifestException("can not parser manifest.json, check the format", null)

        /**
         * VERSION must also exist; its trimmed content becomes the version, and "1" is used when
         * it is empty.
         */
        val version = Okio.buffer(Okio.source(File(dir, "VERSION"))).use {
            it.readUtf8().trim()
        }
        if (version.isEmpty()) {
            res.version = "1"
        } else {
            res.version = version
        }
        /**
         * Set before prepareElements binds the frames to this resource, because previewFile reads
         * this directory.
         */
        res.localFile = dir
        res.prepareElements()
        return res
    }
}
