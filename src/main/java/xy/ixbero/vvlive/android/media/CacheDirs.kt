/*
 * Resolves cache files and subfolders under one root picked in init(), trying the external cache
 * first, then the internal cache, then the files dir. init() must run before any other member,
 * because every path is built from the lateinit root. init() also initializes FileFetcher from the
 * same context. The image, voice and video folders are created lazily on first access.
 */
package xy.ixbero.vvlive.android.media

import android.content.Context
import java.io.File

object CacheDirs {

    private lateinit var cacheRootDir: File
    private val imageCacheDirLazy = lazy { getOrCreateDir("im/images/") }
    private val voiceCacheDirLazy = lazy { getOrCreateDir("im/voice/") }
    private val videoCacheDirLazy = lazy { getOrCreateDir("/video/") }
    val defaultImImageCacheDir: File get() = imageCacheDirLazy.value
    val defaultImVoiceCacheDir: File get() = voiceCacheDirLazy.value
    val defaultVideoCacheDir: File get() = videoCacheDirLazy.value

    fun init(ctx: Context) {
        val root = ctx.externalCacheDir ?: ctx.cacheDir ?: ctx.filesDir

        cacheRootDir = root
        FileFetcher.init(ctx)
    }

    fun getRootDir(): File {
        return getTempFile("")
    }

    fun getTempFile(filename: String): File {
        val f = File(cacheRootDir, filename)
        // Registers the file to be deleted when the JVM exits normally.
        f.deleteOnExit()
        return f
    }

    fun getOrCreateDir(dirName: String): File =
            File(cacheRootDir, dirName).apply {
                // mkdirs() also creates any missing parent folders.
                if (!this.exists()) this.mkdirs()
            }

    fun getImageFile(name: String): File = File(defaultImImageCacheDir, name)

    fun getVoiceFile(name: String): File = File(defaultImVoiceCacheDir, name)

    fun getVideoFile(name: String): File = File(defaultVideoCacheDir, name)

    /**
     * 生成文件名, 由当前时间和随机数组成
     *
     * @return 文件名
     */
    fun generateUniqueName(): String {
        // Builds a name of the form <millis>_<n>, with n from 0 to 31414.
        val sb = StringBuilder(24)
        sb.append(System.currentTimeMillis())
        sb.append("_")
        sb.append((Math.random() * 31415).toInt())

        return sb.toString()
    }

    fun getTempPath(filepath: String): File {
        // Appends .tmp to the given path as it is, not under the cache root.
        return File("$filepath.tmp")
    }

    fun getTmpFile(filename: String): File {
        val fd = getOrCreateDir("tmp/")
        return File(fd, filename)
    }
    
    fun fileExists(path: String): Boolean {
        return File(path).exists()
    }
}
