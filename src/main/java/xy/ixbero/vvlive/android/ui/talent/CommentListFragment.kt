/*
 * Shows a paged list of comments for a talent, driven by a presenter that the hosting activity
 * injects. The fragment starts the presenter once its activity is created, and stops it when the
 * view is destroyed. The presenter reports progress through onLoadStart and onError, and delivers
 * pages through showData. The first page creates and wires the adapter. Later pages either append
 * or replace items, and scrolling near the end asks the presenter for more while no load is
 * running.
 */
package xy.ixbero.vvlive.android.ui.talent

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.AppCompatRatingBar
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import butterknife.BindView
import butterknife.ButterKnife

import xy.ixbero.android.base.adapter.BaseRecyclerAdapter
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.Comment
import xy.ixbero.vvlive.android.model2.ServiceItem
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.RoomEnterHelper
import xy.ixbero.vvlive.android.view.drawable.SolidColorDrawable
import xy.ixbero.vvlive.android.view.loadingstate.SwipeRefreshLoadingStateLayout

class CommentListFragment : xy.ixbero.android.base.app.LazyFragment(),
        xy.ixbero.vvlive.android.ui.talent.TalentListContract.View2 {

    /**
     * Stays null until the first showData that has a context. Before that, the refresh helper is
     * given null.
     */
    private var adapter: xy.ixbero.vvlive.android.ui.talent.CommentListFragment.CommentAdapter? =
            null
    @BindView(R.id.list)
    lateinit var list: RecyclerView

    /**
     * Set by injection before the activity is created. If start runs while it is still unset, the
     * lateinit access throws.
     */
    private lateinit var presenter: xy.ixbero.vvlive.android.ui.talent.TalentListContract.Presenter

    override fun setPresenter(presenter: xy.ixbero.vvlive.android.ui.talent.TalentListContract.Presenter) {
        this.presenter = presenter
    }

    @BindView(R.id.refresh) lateinit var refresher: SwipeRefreshLoadingStateLayout

    override fun getLayoutId(): Int = R.layout.layout_comment_list

    lateinit var talent: ServiceItem

    override fun initData() {
        // The list and refresher are lateinit and only set by this bind, so touching them before
        // initData throws.
        rootView?.let { ButterKnife.bind(this, it) }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setTitle("评价")
        // Starting here relies on the view being bound and on the presenter having been injected
        // at launch.
        presenter.start()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Paired with start so that no callbacks reach the views after they are gone.
        presenter.stop()
    }

    override fun onLoadStart() {
        RoomEnterHelper.startRefresh(refresher, adapter)
    }

    override fun onError(refreshing: Boolean, error: Throwable?) {
        RoomEnterHelper.finishRefresh(refresher, refreshing, adapter)
    }

    /**
     * With no adapter yet, builds one from this page. If the context is null, the page is dropped
     * and the adapter stays null, so the next call tries creating it again.
     */
    override fun showData(items: List<Comment>, notifyChanged: Boolean) {
        val current = adapter
        if (current == null) {
            context?.let { context ->
                CommentAdapter(context, items).also {
                    list.apply {
                        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                        addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
                                .apply { setDrawable(SolidColorDrawable(1, 1)) })
                        addOnScrollListener(CommentScrollListener())
                        // Inside apply this assigns the RecyclerView's adapter. The following also
                        // block stores the same adapter in the fragment field.
                        adapter = it
                    }
                }.also { adapter = it }
            }
        } else {
            // False appends the page, as used when paging. True replaces every item, as after a
            // refresh.
            if (notifyChanged.not()) {
                current.addItems(items)
            } else {
                current.setItems(items)
            }
        }
    }

    private class CommentAdapter(context: Context, items: List<Comment>)
        : BaseRecyclerAdapter<Comment, xy.ixbero.vvlive.android.ui.talent.CommentListFragment.CommentViewHolder>(context, items) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): xy.ixbero.vvlive.android.ui.talent.CommentListFragment.CommentViewHolder {
            inflater.inflate(R.layout.item_comment, parent, false).let {
                return CommentViewHolder(it)
            }
        }

        override fun onBindViewHolder(holder: xy.ixbero.vvlive.android.ui.talent.CommentListFragment.CommentViewHolder, position: Int) {
            // A null item leaves the holder as it was.
            getItem(position)?.let {
                AppComponentHolder.appc.getGlideRequests()
                        .load(it.headImageUrl)
                        .placeholder(R.drawable.ic_default_avatar)
                        .error(R.drawable.ic_default_avatar)
                        .circleCrop()
                        .into(holder.avatarView)
                holder.nameView.text = it.nickname
                // The rating bar takes a Float, so the comment's rating is converted.
                holder.ratingView.rating = it.rating.toFloat()
                holder.dateView.text = it.date
                holder.commentView.text = it.comment
            }
        }

    }

    private class CommentViewHolder(view: View) :
            RecyclerView.ViewHolder(view) {
        val avatarView: ImageView = ButterKnife.findById(view, R.id.avatar)
        val nameView: TextView = ButterKnife.findById(view, R.id.name)
        val dateView: TextView = ButterKnife.findById(view, R.id.date)
        val ratingView: AppCompatRatingBar = ButterKnife.findById(view, R.id.rating)
        val commentView: TextView = ButterKnife.findById(view, R.id.comment)

    }

    /**
     * Inner so that it can reach the fragment's presenter.
     */
    private inner class CommentScrollListener : xy.ixbero.vvlive.android.ui.LoadMoreScrollListener() {
        override fun onLoadMore(recyclerView: RecyclerView) {
            presenter.let {
                // Ignores load-more callbacks while a load is running, so repeated scroll events
                // near the end do not stack requests.
                if (!it.isLoading()) {
                    it.loadData(false)
                }
            }
        }
    }
}
