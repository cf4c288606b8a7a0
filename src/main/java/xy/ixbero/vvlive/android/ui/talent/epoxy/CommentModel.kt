/*
 * Epoxy model for one comment row inflated from item_comment: a round avatar loaded through Glide,
 * the nickname, a star rating, the date and the comment text. The holder looks up the five child
 * views once for each inflated view. bind then fills them from the Comment every time the row is
 * shown.
 */
package xy.ixbero.vvlive.android.ui.talent.epoxy

import android.support.v7.widget.AppCompatRatingBar
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import butterknife.ButterKnife
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelWithHolder
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.Comment
import xy.ixbero.vvlive.android.service.AppComponentHolder

class CommentModel(private val comment: Comment) : EpoxyModelWithHolder<CommentModel.CommentHolder>() {
  override fun bind(holder: CommentModel.CommentHolder) {
    super.bind(holder)

    // The default avatar appears while the image loads and again if the load fails. circleCrop
    // makes the avatar round.
    AppComponentHolder.appc.getGlideRequests()
        .load(comment.headImageUrl)
        .placeholder(R.drawable.ic_default_avatar)
        .error(R.drawable.ic_default_avatar)
        .circleCrop()
        .into(holder.avatar)
    holder.name.text = comment.nickname
    // The rating is converted to Float because the rating bar takes a float star value.
    holder.rating.rating = comment.rating.toFloat()
    holder.date.text = comment.date
    holder.comment.text = comment.comment
  }

  override fun getDefaultLayout(): Int {
    return R.layout.item_comment
  }

  override fun createNewHolder(): CommentModel.CommentHolder {
    return CommentHolder()
  }

  override fun getSpanSize(totalSpanSize: Int, position: Int, itemCount: Int): Int {
    // The full span count keeps each comment on its own full-width row in a grid.
    return totalSpanSize
  }

  class CommentHolder : EpoxyHolder() {
    lateinit var avatar: ImageView
    lateinit var name: TextView
    lateinit var date: TextView
    lateinit var rating: AppCompatRatingBar
    lateinit var comment: TextView

    override fun bindView(view: View) {
      avatar = ButterKnife.findById(view, R.id.avatar)
      name = ButterKnife.findById(view, R.id.name)
      date = ButterKnife.findById(view, R.id.date)
      rating = ButterKnife.findById(view, R.id.rating)
      comment = ButterKnife.findById(view, R.id.comment)
    }
  }
}
