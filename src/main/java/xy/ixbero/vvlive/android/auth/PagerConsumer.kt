package xy.ixbero.vvlive.android.auth

import io.reactivex.c.e_2

/**
 * Updates the [Pager] from each loaded [PageResult] or [CursorPage].
 */
class PagerConsumer(private val pager: Pager) : e_2<Any> {

    override fun a(o: Any) {
        if (o is PageResult<*>) {
            val data = o.data
            pager.pageCount = o.pageCount
            if (data != null && data.isNotEmpty()) {
                pager.syncNextPage()
            }
        } else if (o is CursorPage<*>) {
            pager.cursor = o.cursor
            val data = o.data
            if (data == null || data.isEmpty()) {
                pager.rollbackPageCount()
            } else {
                pager.goToNextPage()
            }
        }
    }

}
