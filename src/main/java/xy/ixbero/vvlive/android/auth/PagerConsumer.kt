/*
 * Numbered pages take the server's page count and advance only when items arrived. Cursor pages
 * store the new cursor, then either extend the pager or, when empty, stop it. Objects of any other
 * type leave the pager untouched.
 */
package xy.ixbero.vvlive.android.auth

import io.reactivex.functions.Consumer

/**
 * Updates the [Pager] from each loaded [PageResult] or [CursorPage].
 */
class PagerConsumer(private val pager: Pager) : Consumer<Any> {

    override fun accept(o: Any) {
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
