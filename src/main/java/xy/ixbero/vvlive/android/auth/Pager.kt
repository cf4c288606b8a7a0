/*
 * Tracks paging for both numbered and cursor lists. PagerConsumer updates it after each load, and
 * callers read nextPage or cursorIfPresent to build the next request.
 */
package xy.ixbero.vvlive.android.auth

/**
 * pager
 */
class Pager {
    /** page count */
    var pageCount: Int = 0

    /** current page */
    private var currentPage: Int = 0

    /** cursor*/
    var cursor: String = ""

    constructor()

    constructor(pageCount: Int, currentPage: Int) : this() {
        this.pageCount = pageCount
        this.currentPage = currentPage
    }

    val nextPage: Int
        get() = currentPage + 1

    /** next cursor*/
    val cursorIfPresent: String?
        get() = if (cursor.isNotEmpty()) cursor else null

    fun hasNext(): Boolean = currentPage < pageCount

    /**
     * A pageCount of 0 means the total is not known yet, so loading is allowed. With pageCount 3
     * and currentPage 3 the result is false.
     */
    fun canLoadMore(): Boolean = if (pageCount == 0) true else hasNext()

    fun syncNextPage() {
        currentPage = nextPage
    }

    /**
     * Keeps cursor paging one page ahead. After restart (1, 0), a full page gives (2, 1) and
     * hasNext stays true.
     */
    fun goToNextPage() {
        pageCount += 1
        syncNextPage()
    }

    /**
     * On an empty cursor page, (2, 1) becomes (1, 1), so hasNext turns false.
     */
    fun rollbackPageCount() {
        pageCount = currentPage
    }

    fun reset() {
        pageCount = 0
        currentPage = 0
        cursor = ""
    }

    fun restart() {
        pageCount = 1
        currentPage = 0
        cursor = ""
    }

}
