/*
 * Gson model of a numbered page. It holds the total page count and the items, plus an empty-list
 * helper for when data is null.
 */
package xy.ixbero.vvlive.android.auth

import com.google.gson.annotations.SerializedName

/**
 * page
 *
 * @param <T>
 */
class PageResult<out T> {

    @SerializedName("pagecount")
    val pageCount: Int = 0

    @SerializedName("data")
    val data: List<T>? = null

    @SerializedName("refreshlist")
    private val refreshList: Int = -1

    val emptyList: List<T>
        get() = kotlin.collections.emptyList()

}
