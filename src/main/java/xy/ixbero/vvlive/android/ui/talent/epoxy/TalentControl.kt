/*
 * Epoxy controller that lays out the detail screen for one service item. The order is user header,
 * pictures, title, optional voice, description, optional tags, then the comment section. That
 * section shows every comment followed by a show-all row, or one empty-state row when there are no
 * comments.
 */
package xy.ixbero.vvlive.android.ui.talent.epoxy

import android.content.Context
import com.airbnb.epoxy.EpoxyController
import xy.ixbero.vvlive.android.model2.Comment
import xy.ixbero.vvlive.android.model2.ServiceItem

class TalentControl(val context: Context, var talent: ServiceItem) : EpoxyController() {

  companion object {
    const val ID_HEADER = 1
    const val ID_SHOW_PIC = 2
    const val ID_TITLE = 3
    const val ID_PLAY_VOICE = 4
    const val ID_DESC = 5

    const val ID_T_TAG = 6

    const val ID_COMMENT_HINT = 7
    const val ID_COMMENT_CONTENT = 8
    const val ID_COMMENT_EMPTY = 9
    const val ID_COMMENT_SHOW_ALL = 10
  }

  /**
   * Setting this does not rebuild the list by itself; requestModelBuild has to run afterwards for
   * the change to show.
   */
  var comments: List<Comment>? = null
  var tags: List<String>? = null

  override fun buildModels() {
    TalentUserModel(talent.user).id(ID_HEADER.toLong()).addTo(this)
    TalentShowsModel(context, talent).id(ID_SHOW_PIC).addTo(this)
    TalentTitleModel(talent).id(ID_TITLE).addTo(this)
    TalentVoiceModel(talent).id(ID_PLAY_VOICE).addIf(talent.voice != null, this)
    TalentDescModel(talent).id(ID_DESC).addTo(this)

    tags = talent.tags
    if (tags?.isNotEmpty() == true) {
      TalentTagsModel(tags!!).id(ID_T_TAG).addTo(this)
    }

    CommentHeaderModel(talent).id(ID_COMMENT_HINT).addTo(this)

    if (comments?.isNotEmpty() == true) {
      comments!!.forEach {
        // Each row's ID combines the shared comment base with the hash of the comment's own ID, so
        // rows stay distinct for Epoxy's diffing.
        CommentModel(it).id(ID_COMMENT_CONTENT, it.id.hashCode()).addTo(this)
      }
      TalentCommentsModel(talent).id(ID_COMMENT_SHOW_ALL).addTo(this)

    } else {
      EmptyCommentModel(talent).id(ID_COMMENT_EMPTY).addTo(this)
    }
  }
}
