/*
 * Extends SwipeRefreshLayout so it can overlay an empty or an error state view on its content.
 * init reads the layouts, images and texts from styled attributes, inflates both views once and
 * routes taps on them to onReloadingListener. showEmptyView and showErrorView detach both views
 * before adding one, so at most one is attached. setRefreshing also detaches them. onMeasure and
 * onLayout size and place only these two views.
 */
package xy.ixbero.vvlive.android.view.loadingstate

import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.loadingstate.LoadingStateView
import org.jetbrains.anko.imageResource
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.ResourceIds

class SwipeRefreshLoadingStateLayout(context: Context, attrs: AttributeSet?) : SwipeRefreshLayout(context, attrs) {

    var onReloadingListener: LoadingStateView.ReloadingListener? = null

    /**
     * text1 and icon are nullable because a custom layout may lack those ids. The setters in init
     * then skip the missing one.
     */
    class StateViewHolder(val view: View) {
        val textView: TextView? = view.findViewById(android.R.id.text1)
        val imageView: ImageView? = view.findViewById(android.R.id.icon)
    }

    var emptyView: StateViewHolder

    var errorView: StateViewHolder

    private val onClickListener: View.OnClickListener

    init {

        // Defaults come from the loadingStateStyle theme attribute. Every read must come before
        // recycle().
        val typedArray = context.obtainStyledAttributes(
                attrs,
                ResourceIds.Styleable.SwipeRefreshLoadingStateLayout,
                R.attr.loadingStateStyle,
                0)


        val emptyResId = typedArray.getResourceId(
                R.styleable.SwipeRefreshLoadingStateLayout_emptyLayout,
                R.layout.sls__layout_state_view)


        val errorResId = typedArray.getResourceId(
                R.styleable.SwipeRefreshLoadingStateLayout_errorLayout,
                R.layout.sls__layout_state_view)

        val inflater = LayoutInflater.from(context)

        // Inflating against this parent without attaching gives the views this class's
        // LayoutParams, which onLayout casts to.
        emptyView = StateViewHolder(inflater.inflate(emptyResId, this, false))
        errorView = StateViewHolder(inflater.inflate(errorResId, this, false))

        // One listener serves both views and tells them apart by identity. It relies on emptyView
        // and errorView already being assigned.
        onClickListener = object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (v == emptyView.view) {
                    onReloadingListener?.onEmptyRetry()
                } else if (v == errorView.view) {
                    onReloadingListener?.onErrorRetry()
                }
            }
        }

        emptyView.view.setOnClickListener(onClickListener)
        errorView.view.setOnClickListener(onClickListener)

        typedArray.run {
            // An id of 0 means the attribute is unset, so the layout's own image stays. Null or
            // empty text likewise keeps the layout's text.
            getResourceId(R.styleable.SwipeRefreshLoadingStateLayout_emptyImage, 0)
                    .takeIf { it != 0 }
                    ?.let { resId -> emptyView.imageView?.let { it.imageResource = resId } }

            getText(R.styleable.SwipeRefreshLoadingStateLayout_emptyText)
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { emptyView.textView?.text = it }


            getResourceId(R.styleable.SwipeRefreshLoadingStateLayout_errorImage, 0)
                    .takeIf { it != 0 }
                    ?.let { resId -> errorView.imageView?.let { it.imageResource = resId } }

            getText(R.styleable.SwipeRefreshLoadingStateLayout_errorText)
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { errorView.textView?.text = it }

            recycle()
        }

        resetState()

    }


    fun resetState() {
        //确保没有遗留的
        detachStateViews()
    }


    /**
     * Removes each state view from whatever parent holds it. A view without a parent is left
     * alone.
     */
    private fun detachStateViews() {
        emptyView.view.let {
            (it.parent as? ViewGroup)?.removeView(it)
        }

        errorView.view.let {
            (it.parent as? ViewGroup)?.removeView(it)
        }
    }

    fun showErrorView() {
        detachStateViews()
        // Detaching first keeps both views from showing together, and addView would throw for a
        // child that already has a parent.
        addView(errorView.view)
    }

    fun showEmptyView() {
        detachStateViews()
        addView(emptyView.view)
    }


    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val childCount = childCount

        for (i in 0..childCount - 1) {
            val child = getChildAt(i)
            if (child == emptyView.view || child == errorView.view) {
                // A state view gets at most the padded inner size: a 1080 px width with 16 px side
                // padding measures it with AT_MOST 1048.
                child.measure(
                        MeasureSpec.makeMeasureSpec(measuredWidth - (paddingLeft + paddingRight), MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(measuredHeight - (paddingTop + paddingBottom), MeasureSpec.AT_MOST)
                )
            }
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        val width = measuredWidth
        val height = measuredHeight


        val childCount = childCount
        for (i in 0..childCount - 1) {
            val child = getChildAt(i)
            if (child == emptyView.view || child == errorView.view) {

                val lp = child.getLayoutParams() as LayoutParams

                val childWidth = child.measuredWidth
                val childHeight = child.measuredHeight

                // Centres on the full measured width, not the padded area, then adds leftMargin.
                // For example, width 1080 and child 600 give 480 / 2 = 240 plus the margin, and a
                // child wider than the layout starts at 0. Top is paddingTop plus topMargin.
                val childLeft = (width - childWidth).let {
                    if (it > 0) (it / 2) else 0
                } + lp.leftMargin
                val childTop = paddingTop + lp.topMargin
                val childRight = childLeft + childWidth
                val childBottom = childTop + childHeight

                child.layout(childLeft, childTop, childRight, childBottom)
            }
        }

    }

    override fun setRefreshing(refreshing: Boolean) {
        super.setRefreshing(refreshing)

        // Any refresh change removes a shown state view. showEmptyView or showErrorView must
        // therefore come after setRefreshing(false), or the view is taken away.
        detachStateViews()

    }

    /**
     * Only this class's params pass, so addView converts any others through
     * generateLayoutParams(p). That keeps the cast in onLayout valid.
     */
    override fun checkLayoutParams(p: ViewGroup.LayoutParams?): Boolean {
        return p != null && p is LayoutParams
    }

    override fun generateLayoutParams(attrs: AttributeSet?): ViewGroup.LayoutParams {
        return LayoutParams(context, attrs)
    }

    override fun generateLayoutParams(p: ViewGroup.LayoutParams): ViewGroup.LayoutParams {
        if (!checkLayoutParams(p)) {
            return LayoutParams(p)
        }
        return p
    }

    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams {
        return LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Margin-aware params. onLayout reads leftMargin and topMargin from them.
     */
    class LayoutParams : ViewGroup.MarginLayoutParams {
        constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
        constructor(width: Int, height: Int) : super(width, height)
        constructor(source: ViewGroup.LayoutParams?) : super(source)
    }


}
