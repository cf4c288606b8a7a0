/*
 * Epoxy model for the placeholder row shown when an item has no comments. It builds one padded,
 * themed TextView in code, puts a fixed prompt in it during bind, and spans the full row.
 */
package xy.ixbero.vvlive.android.ui.talent.epoxy

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelWithHolder
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.padding
import org.jetbrains.anko.themedTextView
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.ServiceItem
import xy.ixbero.vvlive.android.ui.UiConfig

class EmptyCommentModel(private val talent: ServiceItem) : EpoxyModelWithHolder<EmptyCommentModel.EmptyCommentHolder>() {
  override fun bind(holder: EmptyCommentModel.EmptyCommentHolder) {
    super.bind(holder)
    holder.title.text = "期待您的评论~~"
  }

  /** The view is built in buildView; Epoxy then takes the view type from the model class. */
  override fun getDefaultLayout(): Int = 0

  override fun buildView(parent: ViewGroup): View {
    return AnkoContext.create(parent.context, parent, false).apply {
      themedTextView(R.style.Text_Item) {
        id = R.id.text
        // Sets the same UiConfig value on all four sides.
        padding = UiConfig.cacheSize
      }
    }.view
  }

  override fun createNewHolder(): EmptyCommentModel.EmptyCommentHolder {
    return EmptyCommentHolder()
  }

  override fun getSpanSize(totalSpanSize: Int, position: Int, itemCount: Int): Int {
    return totalSpanSize
  }

  class EmptyCommentHolder : EpoxyHolder() {
    lateinit var title: TextView

    override fun bindView(view: View) {
      // Valid because buildView returns the TextView as the root view.
      title = view as TextView
    }
  }
}
