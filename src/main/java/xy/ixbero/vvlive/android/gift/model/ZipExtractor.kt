/*
 * Unpacks zip streams, from files or bundled assets, into a directory and writes a .done marker at
 * the end, which GiftManager polls to tell a finished package from a partial one.
 */
package xy.ixbero.vvlive.android.gift.model

import okio.Okio
import xy.ixbero.vvlive.android.service.AppComponentHolder
import java.io.BufferedInputStream
import java.io.File
import java.io.InputStream
import java.util.zip.ZipInputStream

internal object ZipExtractor {

    // Unzip into dstDir, then mark it with a .done file
    fun unzip(src : InputStream, dstDir : File) {
        if (!dstDir.exists()) {
            dstDir.mkdirs()
        }
        // A stream that is already a ZipInputStream is used as is rather than wrapped twice.
        val buf = src as? ZipInputStream ?: ZipInputStream(BufferedInputStream(src))
        val tmp = ByteArray(4096)
        while(true) {
            val ze = buf.nextEntry ?: break
            // Skip entries whose path would land outside dstDir
            if (!File(dstDir, ze.name).canonicalPath.startsWith(dstDir.canonicalPath + File.separator)) {
                continue
            }
            if (ze.isDirectory) {
                File(dstDir, ze.name).mkdirs()
                continue
            }
            // Creates parent folders for files whose directory entries are absent or come later.
            File(dstDir, ze.name).parentFile?.mkdirs()
            Okio.buffer(Okio.sink(File(dstDir,ze.name))).use { sink ->
                var len = buf.read(tmp)
                while(len != -1) {
                    sink.write(tmp,0,len)
                    len = buf.read(tmp)
                }
            }
        }
        val donef = File(dstDir,".done")
        if(!donef.exists()) {
            donef.createNewFile()
        }
    }


    /**
     * Returns silently when the asset cannot be opened; the stream is closed after unzipping.
     */
    fun copyAsset(assetName: String, dstDir: File) {
        val assets = AppComponentHolder.appc.getContext().assets
        try {
            assets.open(assetName)
        } catch(e1: Exception) {
            return
        }.use {
            unzip(it, dstDir)
        }
    }

}
