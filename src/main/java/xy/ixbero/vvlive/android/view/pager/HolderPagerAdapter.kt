/*
 * ViewPager adapter over a fixed list of PageHolders in which each page's view is the key object.
 * A holder creates its view on first instantiation and keeps it for reuse. Every time a page is
 * added to the container the holder gets onAttach then bind, and onDetach when the page is
 * removed.
 */
package xy.ixbero.vvlive.android.view.pager

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup

class HolderPagerAdapter(private val context: Context, holders: List<PageHolder>) : PagerAdapter() {
    private val holders = holders

    override fun isViewFromObject(view: View, obj: Any) = view === obj

    override fun getCount() = holders.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val holder = holders[position]
        holder.setContext(context)
        // After the attached flag is set, later instantiations reuse the stored view, so
        // createView runs once per holder.
        if (!holder.isAttached()) {
            val v = holder.createView(container)
            holder.setAttached(true)
            holder.setItemView(v)
        }
        container.addView(holder.getItemView())
        holder.onAttach()
        // bind runs on every re-entry, letting the holder refresh a reused view.
        holder.bind()
        return holder.getItemView()
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val holder = holders[position]
        // Removes the view only when the object passed is this holder's own view.
        if (isViewFromObject(holder.getItemView(), obj)) {
            container.removeView(holder.getItemView())
            holder.onDetach()
        }
    }
}
