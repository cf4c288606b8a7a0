/*
 * Full-width row that lays out one tag view per string inside a FlexboxLayout. Each tag view is
 * inflated once per position and kept in viewCache. Rebinding clears the flex box and re-adds the
 * same view instances with fresh text. getTagView is open, so a subclass can supply its own views.
 */
package xy.ixbero.vvlive.android.ui.talent.epoxy

import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import butterknife.ButterKnife
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.google.android.flexbox.FlexboxLayout
import xy.ixbero.vvlive.android.R

open class TalentTagsModel(private val tags: List<String>) : EpoxyModelWithHolder<TalentTagsModel.TagsHolder>() {

    // Tag views are cached by position and reused on every bind
    private val viewCache = SparseArray<View>(8)

    override fun getDefaultLayout(): Int {
        return R.layout.inc_item_talent_tag_box
    }

    override fun createNewHolder(): TagsHolder {
        return TagsHolder()
    }

    override fun bind(holder: TagsHolder) {
        super.bind(holder)
        // The box is cleared first, so repeated binds do not add the tags a second time.
        holder.flex.removeAllViews()
        tags.forEachIndexed { i, s ->
            val view = getTagView(i, holder.flex)
            // Text is set only when the view has an R.id.text child that is a TextView. Otherwise
            // the view is added unchanged.
            view.findViewById<View>(R.id.text).takeIf { it is TextView }?.let {
                (it as TextView).text = s
            }
            (view.parent as? ViewGroup)?.removeView(view)
            holder.flex.addView(view)
        }
    }

    /**
     * The parent supplies only the context and layout params for inflation; the view is returned
     * unattached and cached under index i.
     */
    open fun getTagView(i: Int, parent: ViewGroup): View {
        var view = viewCache.get(i)
        if (view == null) {
            view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.inc_item_talent_tag, parent, false)
            viewCache.put(i, view)
        }
        return view
    }

    override fun getSpanSize(totalSpanSize: Int, position: Int, itemCount: Int): Int {
        return totalSpanSize
    }

    class TagsHolder : EpoxyHolder() {
        lateinit var flex: FlexboxLayout

        override fun bindView(itemView: View) {
            flex = ButterKnife.findById(itemView, R.id.flex)
        }
    }
}
