package xy.ixbero.vvlive.android.auth

import com.google.gson.annotations.SerializedName

/**
 * Page of data addressed by a cursor.
 *
 * @param <T>
 */
class CursorPage<out T> {

    @SerializedName("cursor")
    val cursor: String = ""

    @SerializedName("refreshlist")
    private val refreshList: Int = -1

    @SerializedName("data")
    val data: List<T>? = null

    fun getHasMore() = refreshList == 1

    fun getEmptyList(): List<T> = emptyList()

}
