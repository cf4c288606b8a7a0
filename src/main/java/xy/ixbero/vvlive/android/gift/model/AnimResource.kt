/*
 * Describes one gift animation package parsed from its manifest JSON: its identity, preview image,
 * hardware flag and a list of frames keyed by hit count. ManifestLoader sets localFile and version
 * after parsing and then calls prepareElements, which binds each frame to this resource and gives
 * it a local path. findFrameAt then picks the frame for a given hit count.
 */
package xy.ixbero.vvlive.android.gift.model

import com.google.gson.annotations.SerializedName
import java.io.File

/**
 * Frames are ordered by minHitCount from highest to lowest, and a null frame goes
 * after all others.
 */
class AnimResource : Comparator<GiftConfig> {

    /**
     * id, 唯一标识
     */
    @SerializedName("id")
    var itemId: String = ""
        private set

    /**
     * 资源名字，预览用
     */
    @SerializedName("name")
    var itemName: String = ""
        private set

    /**
     * 预览图的名字
     */
    @SerializedName("preview")
    var preview: String = ""
        private set

    /**
     * 预览图文件的位置
     */
    val previewFile: File by lazy {
        // Resolved once on first access and then cached, so localFile must already be set, and
        // later changes to localFile or preview are not seen.
        File(localFile, preview)
    }

    /**
     * 是否需要硬件加速
     */
    @SerializedName("hardware")
    var hardware: Int = 0
        private set

    /**
     * 需要硬件加速
     */
    val isHardwareAccelerated: Boolean
        get() = hardware == 1

    /**
     * 帧定义的动态数据
     */
    @SerializedName("anim")
    var animFrames: List<GiftConfig> = emptyList()
        private set

    /**
     * 本地的根目录
     */
    @Transient
    lateinit var localFile: File
    var version: String = ""

    /**
     * Orders by descending minHitCount, with null frames last; for example, 10 against 3 gives -1,
     * so 10 sorts first.
     */
    override fun compare(first: GiftConfig?, second: GiftConfig?): Int {
        val fb1 = first?.minHitCount
        val fb2 = second?.minHitCount

        return if (fb1 == null && fb2 == null) {
            0
        } else if (fb1 == null) {
            1
        } else if (fb2 == null) {
            -1
        } else if (fb1 == fb2) {
            0
        } else if (fb1 > fb2) {
            -1
        } else {
            1
        }
    }

    /**
     * 获取 hitCount 对应的 Frame
     * @return 对应的Frame或空
     */
    fun findFrameAt(hitCount: Int): GiftConfig? {
        if (animFrames.isEmpty()) {
            return null
        }

        if (animFrames.size == 1) {
            return animFrames[0]
        }

        // A count of 1 or less always takes the first frame, whatever its threshold.
        if (hitCount <= 1) {
            return animFrames[0]
        }

        // Walks backwards from the last frame and returns the first one whose minHitCount is at
        // most hitCount, so with thresholds [1, 5, 10] in that order a hitCount of 7 yields the 5
        // frame; returns null if none qualifies.
        return animFrames.listIterator(animFrames.size).run {
            var r: GiftConfig? = null
            while (hasPrevious()) {
                val o = previous()
                if (o.minHitCount <= hitCount) {
                    r = o
                    break
                }
            }

            r
        }
    }

    /**
     * 为每帧的元素填充元素路径
     */
    fun prepareElements() {
        // the sorted copy is not kept; the frames stay in manifest order
        animFrames.sortedWith(this)
        animFrames.forEachIndexed { index, frame ->
            frame.bindPackage(this)
            // The path is "ele_", the item id and the frame's list index, e.g. "ele_rose_2".
            frame.localPath = "${"ele_"}${itemId}_$index"
        }
    }
}
