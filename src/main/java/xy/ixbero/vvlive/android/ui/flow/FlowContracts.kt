package xy.ixbero.vvlive.android.ui.flow

import xy.ixbero.android.lifecycle.Startable
import xy.ixbero.android.lifecycle.host.ErrorHandler
import xy.ixbero.android.lifecycle.provider.BaseListListener
import xy.ixbero.vvlive.android.enums.ShareInfo
import xy.ixbero.vvlive.android.model2.Moment
import xy.ixbero.vvlive.android.model2.Post
import java.io.File

/**
 * Contract for a post's comment list. The view shows the post and its comments (Moment items),
 * and the presenter pages and edits them.
 */
interface FlowContracts {


    interface FlowListView : BaseListListener<FlowListPresenter> {

        fun getLoadingController(): ErrorHandler

        fun removeCommentAt(position: Int)

        fun showComments(comments: List<Moment>)

        fun showShareDialog(share: ShareInfo)

        fun showFlow(flow: Post)

        fun showNewComment(comment: Moment)

        fun showCommentAt(comment: Moment, position: Int)

        fun onPostDeleted()
    }

    interface FlowListPresenter : Startable {

        val flow: Post

        fun isLoading(): Boolean

        /**
         * A voice file, when given, is uploaded before the comment. A null comment replies to the
         * post itself.
         */
        fun sendComment(text: String, file: File?, comment: Moment?)

        fun loadComments(refresh: Boolean)

        /**
         * Updates and removals carry the item's list position along with the item.
         */
        fun togglePostLike(flow: Post, position: Int)

        fun toggleCommentLike(comment: Moment, position: Int)

        fun deleteComment(comment: Moment, position: Int)

        fun deletePost()

        fun sharePost()

    }
}
