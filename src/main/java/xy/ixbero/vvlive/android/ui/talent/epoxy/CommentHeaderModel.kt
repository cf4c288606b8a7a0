/*
 * Epoxy model for the full-width title above the comment section, built in code with Anko instead
 * of a layout file. buildView creates one themed TextView with top and side padding. The holder
 * casts that view back to TextView, and bind sets the fixed title text.
 */
package xy.ixbero.vvlive.android.ui.talent.epoxy

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelWithHolder
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.themedTextView
import org.jetbrains.anko.topPadding
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.ServiceItem
import xy.ixbero.vvlive.android.ui.UiConfig

class CommentHeaderModel(private val talent: ServiceItem) : EpoxyModelWithHolder<CommentHeaderModel.CommentHeaderHolder>() {
  override fun bind(holder: CommentHeaderModel.CommentHeaderHolder) {
    super.bind(holder)
    holder.title.text = "评价"
  }

  /** The view is built in buildView; Epoxy then takes the view type from the model class. */
  override fun getDefaultLayout(): Int = 0

  override fun buildView(parent: ViewGroup): View {
    return AnkoContext.create(parent.context, parent, false).apply {
      themedTextView(R.style.Text_Title) {
        id = R.id.text
        topPadding = UiConfig.cacheSize
        leftPadding = UiConfig.cacheSize
        rightPadding = UiConfig.cacheSize
      }
    }.view
  }

  override fun createNewHolder(): CommentHeaderModel.CommentHeaderHolder {
    return CommentHeaderHolder()
  }

  /**
   * Returning the whole span count makes the header fill a complete row when the list uses a grid.
   */
  override fun getSpanSize(totalSpanSize: Int, position: Int, itemCount: Int): Int {
    return totalSpanSize
  }

  class CommentHeaderHolder : EpoxyHolder() {
    lateinit var title: TextView

    override fun bindView(view: View) {
      // The cast holds because buildView returns the TextView itself as the root view.
      title = view as TextView
    }

  }
}
