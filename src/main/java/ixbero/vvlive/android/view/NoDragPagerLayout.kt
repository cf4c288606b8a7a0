/*
 * Shows at most one page from a PagerAdapter inside a FrameLayout and switches only when
 * setCurrentItem is called. currentItemInfo holds the live item and its position. Each switch
 * destroys the old item and instantiates the new one between startUpdate and finishUpdate. Adapter
 * data changes are forwarded to the overridable onDataSetChanged.
 */
package ixbero.vvlive.android.view

import android.content.Context
import android.database.DataSetObserver
import android.support.v4.view.PagerAdapter
import android.util.AttributeSet
import android.widget.FrameLayout

open class NoDragPagerLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, attrs, defStyle) {

    private val dataObserver = DataObserver()

    private var currentItemInfo = ItemInfo()

    var adapter: PagerAdapter? = null
        set(value) {
            if(value!=field) {
                // The old adapter destroys its own live item before the observer moves and the
                // slot is reset to position -1.
                field?.apply {
                    unregisterDataSetObserver(dataObserver)
                    startUpdate(this@NoDragPagerLayout)
                    currentItemInfo.item?.let {
                        destroyItem(this@NoDragPagerLayout, currentItemInfo.position, it)
                    }
                    finishUpdate(this@NoDragPagerLayout)
                    currentItemInfo.clear()
                }

                field = value

                value?.apply {
                    registerDataSetObserver(dataObserver)
                }
            }
        }

    protected open fun onDataSetChanged() {

    }

    fun setCurrentItem(i: Int) {
        // After an adapter change the position is -1, so any index instantiates a page, while
        // asking for the current index does nothing. With no adapter set, nothing changes.
        if (currentItemInfo.position != i) {
            adapter?.let {
                it.startUpdate(this)

                currentItemInfo.item?.let { o ->
                    it.destroyItem(this, currentItemInfo.position, o)
                }
                currentItemInfo.item = it.instantiateItem(this, i)
                currentItemInfo.position = i

                // The new page becomes the adapter's primary item before finishUpdate completes
                // the transaction.
                it.setPrimaryItem(this, i, currentItemInfo.item!!)

                it.finishUpdate(this)
            }
        }
    }

    private inner class DataObserver : DataSetObserver() {
        override fun onChanged() {
            onDataSetChanged()
        }

        override fun onInvalidated() {
            onDataSetChanged()
        }
    }

    private class ItemInfo {
        var item: Any? = null
        var position = -1

        fun clear() {
            item = null
            position = -1
        }
    }

}
