/*
 * Gson-mapped share details that chain through parent and convert to a ShareBean, plus an RxJava
 * BiFunction that links two results.
 */
package xy.ixbero.vvlive.android.enums

import com.google.gson.annotations.SerializedName
import io.reactivex.functions.BiFunction
import xy.ixbero.vvlive.android.ui.ShareBean

class ShareInfo {
    @SerializedName("title")
    private var title: String = ""

    @SerializedName("description")
    private var description: String = ""

    @SerializedName("url")
    private var url: String = ""

    @SerializedName("picurl")
    private var picUrl: String = ""

    private var parent: ShareInfo? = null

    fun setParent(parent: ShareInfo?) {
        this.parent = parent
    }

    fun toShareModel(): ShareBean {
        return ShareBean(title, description, picUrl, url, parent?.toShareModel())
    }

    /**
     * Sets t2 as t1's parent and returns t1, so toShareModel gives t1's bean wrapping t2's bean.
     */
    class MergeFunction : BiFunction<ShareInfo, ShareInfo, ShareInfo> {
        override fun apply(t1: ShareInfo, t2: ShareInfo): ShareInfo {
            t1.setParent(t2)
            return t1
        }
    }
}
