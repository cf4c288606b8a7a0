/*
 * Holds one gift animation entry read by Gson and turns its relative names into File paths under a
 * gift directory. resolve must run before the File getters or getFrameFile are used. Type 2 treats
 * data as a directory that holds the animation and numbered frame images, and every other type
 * treats data as a single file. Gson skips the transient fields, so they are filled only by
 * resolving.
 */
package xy.ixbero.vvlive.android.face.cache

import com.google.gson.annotations.SerializedName
import java.io.File

class WebpConfig {

    companion object {
    }

    @Transient
    var animFile: File? = null
        private set

    @Transient
    var preFile: File? = null
        private set

    @Transient
    var pubFile: File? = null
        private set


    // 类型 type == 2 表示 webp 动画目录, 其他表示单个文件
    @SerializedName("type")
    var type: Int = 1
        private set

    @SerializedName("id")
    var id: Int = -1
        private set

    @SerializedName("name")
    var name: String = ""
        private set
    // 动画目录 如果type == 1 代表文件  type == 2 代表目录
    @SerializedName("data")
    private var data: String = ""
    // pre 文件名, 非空时解析为 preFile
    @SerializedName("pre")
    private var pre: String = ""
    // pub 文件名, 非空时解析为 pubFile
    @SerializedName("pub")
    private var pub: String = ""
    // 是否可用
    @SerializedName("enabled")
    private var enabled: Int = 1
        private set

    val isEnabled: Boolean
        get() = enabled == 1

    fun resolve(giftDir: File) {
        when (type) {
            2 -> resolveAnim(giftDir)
            else -> resolveDefault(giftDir)
        }
    }

    fun resolveDefault(giftDir: File) {
        animFile = File(giftDir, data)
        // isNullOrEmpty also covers null, which Gson writes into these non-null fields when the
        // JSON holds an explicit null.
        if (!pre.isNullOrEmpty()) {
            preFile = File(giftDir, pre)
        }
        if (!pub.isNullOrEmpty()) {
            pubFile = File(giftDir, pub)
        }
    }

    @Transient
    private var baseDir: File? = null

    fun resolveAnim(giftDir: File) {
        var info = active
        // Without an active entry, the defaults assume data.webp plus nine frames numbered from 0.
        // For example, data "rose" gives giftDir/rose/rose.webp.
        if (info == null) {
            info = AnimInfo()
            info.anim = "$data.webp"
            info.frameCount = 9
            info.frameOffset = 0
            active = info
        }
        baseDir = File(giftDir, data)
        animFile = File(baseDir, info.anim)
        if (!pre.isNullOrEmpty()) {
            preFile = File(baseDir, pre)
        }
        if (!pub.isNullOrEmpty()) {
            pubFile = File(baseDir, pub)
        }
    }

    fun getFrameFile(index: Int): File? {
        val info = active
        if (info != null && info.frameCount > 0) {
            // The index wraps over frameCount and is then shifted by frameOffset. With 9 frames,
            // offset 0 and the default suffix, index 11 gives 2.png in baseDir.
            val frameIndex = (index % info.frameCount) + info.frameOffset
            return File(baseDir, "$frameIndex${info.frameSuffix}")
        }
        return null
    }

    @SerializedName("active")
    private var active: AnimInfo? = null

    class AnimInfo {
        // webp
        @SerializedName("anim")
        var anim: String = ""
        // frame count
        @SerializedName("frame_count")
        var frameCount: Int = 0
        // frame offset
        @SerializedName("frame_offset")
        var frameOffset: Int = 0
        // frame suffix
        @SerializedName("frame_suffix")
        var frameSuffix: String = ".png"
            private set
    }

}
