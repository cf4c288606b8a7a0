/*
 * Epoxy row showing one full-width, centered, tappable line of text. The view is built in code by
 * buildView instead of being inflated, and CommentsHolder casts that root view to a TextView. A
 * tap stores the talent in the shared ObjectCache under "talent" and then opens
 * CommentListActivity.
 */
package xy.ixbero.vvlive.android.ui.talent.epoxy

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.base.ui.util.DensityUtil
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.textView
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.ServiceItem
import xy.ixbero.vvlive.android.ui.talent.CommentListActivity

class TalentCommentsModel(private val talent: ServiceItem) : EpoxyModelWithHolder<TalentCommentsModel.CommentsHolder>(), View.OnClickListener {

    override fun bind(holder: CommentsHolder) {
        super.bind(holder)
        holder.title.text = "查看全部评价"
        // The model itself is the click listener, so a tap reports the talent of the model that
        // bound this view last.
        holder.title.setOnClickListener(this)
    }

    /** The view is built in buildView; Epoxy then takes the view type from the model class. */
    override fun getDefaultLayout(): Int = 0

    override fun buildView(parent: ViewGroup): View {
        // Passing the parent with attach set to false gives the TextView layout params from the
        // parent without adding it. The returned view is the bare TextView that
        // CommentsHolder.bindView casts.
        return AnkoContext.create(parent.context, parent, false).apply {
            textView(theme = R.style.Text_Title) {
                id = R.id.text

                minHeight = DensityUtil.dp(36)
                gravity = Gravity.CENTER

                backgroundResource = R.drawable.selector_list_item_white
            }
        }.view
    }

    override fun createNewHolder(): CommentsHolder {
        return CommentsHolder()
    }

    /**
     * Nothing happens when the view or its context is null. The cache entry is written before
     * startActivity so the new activity can find it.
     */
    override fun onClick(v: View?) {
        v?.context?.apply {
            // The comment list reads the talent from the shared object cache
            ObjectCache.getInstance().put("talent", talent)
            startActivity(intentFor<CommentListActivity>())
        }
    }

    /**
     * Takes every span, so the row fills a whole grid line.
     */
    override fun getSpanSize(totalSpanSize: Int, position: Int, itemCount: Int): Int {
        return totalSpanSize
    }

    class CommentsHolder : EpoxyHolder() {
        lateinit var title: TextView

        override fun bindView(view: View) {
            title = view as TextView
        }
    }
}
