/*
 * Lays out up to nine square image cells in a grid with a fixed number of columns and loads a list
 * of image URLs into them. NineCellLayout measures and places its children row by row. Its nested
 * ImageProvider owns the child ImageViews: it recycles them through a small pool and starts the
 * image loads. The layout attaches itself to the provider at construction, so the provider can add
 * and remove children. A click on a child goes from the provider to the layout, which turns the
 * view id into a position for OnItemClickListener.
 */
package xy.ixbero.vvlive.android.ui.flow

import android.content.Context
import android.support.v4.util.Pools
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import org.jetbrains.anko.dip
import xy.ixbero.android.glide.ImageLoader
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.util.LazyDelegates

class NineCellLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    /**
     * Starting cell size, in pixels converted from dip; onMeasure replaces it on the first measure
     * pass, or after resetCellSize.
     */
    var cellWidth: Int = context.dip(117)

    var cellHeight: Int = context.dip(117)

    /**
     * Gap in pixels between columns and between rows; there is no gap around the outer edge, only
     * the padding.
     */
    var cellDivider: Int = context.dip(4)

    /**
     * Read by both onMeasure and onLayout; after changing it, call resetCellSize so the cell width
     * is derived again.
     */
    var columnCount: Int = 3

    var onItemClickListener: OnItemClickListener? = null

    val provider = ImageProvider()

    /**
     * When true, the next onMeasure derives the cell size from the width it is offered, then
     * clears this flag.
     */
    private var needsCellSize = true

    private val onClickListener = object : View.OnClickListener {

        override fun onClick(v: View?) {
            // indexOf maps the nine known image ids to 0..8 and any other id to 0, so index is -1
            // here only when v is null.
            val index = v?.let { ImageProvider.IdIndexMapper.indexOf(it.id) } ?: -1
            if (index == -1) {
                return
            }
            onItemClickListener?.onItemClick(v as View, index)
        }
    }

    init {
        // Must happen before any urls are set, because the urls setter does nothing while the
        // provider has no host.
        provider.attach(this)
        provider.clickListener = onClickListener
    }

    public override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams {
        return createLayoutParams()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // The x position moves right by one cell plus the divider per child and goes back to the
        // left padding when a row fills.
        var childX = 0 + paddingLeft
        var childY = 0 + paddingTop
        var childIndex = 0
        // the number of child views in the current row when laying out
        var columnIndex = 0
        val columnCount = columnCount
        val lastIndex = childCount - 1
        while (childIndex <= lastIndex) {
            val child = getChildAt(childIndex)
            val childWidth = child.measuredWidth
            val childHeight = child.measuredHeight
            child.layout(childX, childY, childX + childWidth, childY + childHeight)
            // Uses the child's measured size, which onMeasure forces to exactly cellWidth by
            // cellHeight.
            childX = child.right + cellDivider
            columnIndex += 1
            // With three columns, children 0 to 2 sit on row 0, and child 3 starts at paddingTop +
            // cellHeight + cellDivider.
            if (columnIndex == columnCount) {
                // next row
                childY += cellHeight + cellDivider
                childX = 0 + paddingLeft
                columnIndex = 0
            }
            if (childIndex == lastIndex) {
                break
            }
            childIndex += 1
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var columnCount = columnCount
        if (needsCellSize) {
            // The default measure only sets measuredWidth from the spec, so the cell width can be
            // derived from the space offered.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            // Example: width 360 px, no padding, a 12 px divider and 3 columns give (360 - 24) / 3
            // = 112 px per cell.
            cellWidth = (measuredWidth - paddingLeft - paddingRight - (columnCount - 1) * cellDivider) / columnCount
            // Cells are always square.
            cellHeight = cellWidth
            needsCellSize = false
            // The provider uses these sizes to request images at cell size.
            provider.width = cellWidth
            provider.height = cellHeight
        }
        var childIndex = 0
        val lastIndex = childCount - 1
        while (childIndex <= lastIndex) {
            val child = getChildAt(childIndex)
            // Every child is measured at exactly one cell, whatever its layout params ask for.
            val childWidthSpec = View.MeasureSpec.makeMeasureSpec(cellWidth, View.MeasureSpec.EXACTLY)
            val childHeightSpec = View.MeasureSpec.makeMeasureSpec(cellHeight, View.MeasureSpec.EXACTLY)
            child.measure(childWidthSpec, childHeightSpec)
            if (childIndex == lastIndex) {
                break
            }
            childIndex += 1
        }

        // Rounds up. For example, 7 children in 3 columns give 2 rows, and since 2 * 3 < 7 that
        // becomes 3 rows.
        var rows = childCount / columnCount
        if (rows * columnCount < childCount) {
            // need one more row
            rows += 1
        }
        // The width always covers a full row of columns, even when there are fewer children than
        // columns.
        val measuredWidth = paddingLeft + paddingRight + columnCount * cellWidth + (columnCount - 1) * cellDivider
        // With no children, rows is 0 and maxOf keeps the divider term from going negative, so
        // only the padding remains.
        val measuredHeight = paddingTop + paddingBottom + rows * cellHeight + maxOf(rows - 1, 0) * cellDivider
        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    /**
     * Call this after changing the columns, divider or available width, so the next measure
     * recomputes cellWidth and cellHeight.
     */
    fun resetCellSize() {
        needsCellSize = true
        requestLayout()
    }

    /**
     * Replacing the list rebuilds all children. Passing the same list instance again does nothing.
     */
    fun setImages(images: List<String>?) {
        provider.urls = images
    }

    protected fun createLayoutParams(): LayoutParams {
        return LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun generateLayoutParams(p: ViewGroup.LayoutParams?): ViewGroup.LayoutParams {
        return LayoutParams(p)
    }

    /**
     * Only this class's LayoutParams pass the check; other params given to addView are converted
     * through generateLayoutParams.
     */
    override fun checkLayoutParams(p: ViewGroup.LayoutParams?): Boolean {
        return p is LayoutParams
    }

    class LayoutParams : ViewGroup.MarginLayoutParams {

        /**
         * Creates a new set of layout parameters with the specified width
         * and height.
         *
         * @param width  the width, either [.FILL_PARENT],
         * [.WRAP_CONTENT] or a fixed size in pixels
         * @param height the height, either [.FILL_PARENT],
         * [.WRAP_CONTENT] or a fixed size in pixels
         */
        @Suppress("UNUSED")
        constructor(width: Int, height: Int) : super(width, height) {
        }

        /**
         * Copy constructor. Clones the width and height values of the source.
         *
         * @param source The layout params to copy from.
         */
        @Suppress("UNUSED")
        constructor(source: ViewGroup.LayoutParams?) : super(source) {
        }
    }

    interface OnItemClickListener {

        fun onItemClick(view: View, position: Int)
    }

    /**
     * Owns the child ImageViews of its host. It forwards their clicks to clickListener, which the
     * layout sets to its own index-mapping listener.
     */
    class ImageProvider : View.OnClickListener {

        companion object IdIndexMapper {

            /**
             * Position i in this array is the id given to the child for image i. indexOf is its
             * reverse mapping.
             */
            private val imageIds = intArrayOf(
                    R.id.image1, R.id.image2, R.id.image3,
                    R.id.image4, R.id.image5, R.id.image6,
                    R.id.image7, R.id.image8, R.id.image9
            )

            fun ids(): IntArray {
                return imageIds
            }

            fun indexOf(id: Int): Int {
                val id = when (id) {
                    R.id.image1 -> 0
                    R.id.image2 -> 1
                    R.id.image3 -> 2
                    R.id.image4 -> 3
                    R.id.image5 -> 4
                    R.id.image6 -> 5
                    R.id.image7 -> 6
                    R.id.image8 -> 7
                    R.id.image9 -> 8
                    else -> 0
                }
                return id
            }
        }


        /**
         * callback when click on item
         */
        var clickListener: View.OnClickListener? = null

        /**
         * Target size for image requests. The size override applies only when both values are
         * above 0.
         */
        var width = 0

        var height = 0

        /**
         * image urls
         */
        var urls: List<String>? = null
            set(value) {
                val host = host
                // The check uses identity, so a new list with equal contents still triggers a full
                // reload.
                if (host == null || field === value) {
                    return
                }
                field = value
                // release first
                for (index in 0 until host.childCount) {
                    val child = host.getChildAt(index)
                    if (child is ImageView) {
                        // Each old view is stripped of its id, image and listeners before it goes
                        // back to the pool for reuse.
                        child.id = -1
                        pool.release(child)
                        child.setImageDrawable(null)
                        child.setOnClickListener(null)
                        // 提前解除注册
                        child.removeOnAttachStateChangeListener(attachListener)
                        // 手动激活
                        attachListener.onViewDetachedFromWindow(child)
                    }
                }
                host.removeAllViews()
                if (value == null || value.isEmpty()) {
                    return
                }
                // ensure children count
                value.take(ids().size).forEachIndexed { index, url ->
                    var view: ImageView? = pool.acquire()
                    // The pool holds at most nine views; when it is empty, a new view is created.
                    if (view == null) {
                        view = AppCompatImageView(host.context)
                    }
                    // The list is cut to the first nine URLs, so each child gets one of the nine
                    // ids in order.
                    view.id = ids()[index]
                    view.setOnClickListener(this)
                    view.addOnAttachStateChangeListener(attachListener)
                    host.addView(view)
                }
                // load images
                for (index in 0 until host.childCount) {
                    val view = host.getChildAt(index)
                    if (index >= value.size) {
                        return
                    }
                    if (view is ImageView) {
                        val url = value[index]
                        // An empty URL loads the default picture instead of a remote image.
                        if (url != null && url.isNotEmpty()) {
                            var req = glide.load(url)
                            // Without a cell size from the first measure, images load at the size
                            // the library picks.
                            if (width > 0 && height > 0) {
                                req = req.override(width, height)
                            }
                            req.placeholder(R.drawable.ic_default_pic)
                                    .error(R.drawable.ic_default_pic)
                                    .centerCrop()
                                    .into(view)
                        } else {
                            glide.load(R.drawable.ic_default_pic)
                                    .centerCrop()
                                    .into(view)
                        }
                    }
                }
            }

        private var host: ViewGroup? = null

        private val pool = Pools.SimplePool<ImageView>(9)

        private val attachListener = AnimatedDrawableAttachListener()

        /**
         * The image loader is fetched from the app component on first use, not when the provider
         * is built.
         */
        var glide: ImageLoader by LazyDelegates.LazyProperty(lazy {
            AppComponentHolder.appc.getGlideRequests()
        })

        /**
         * Called by NineCellLayout during construction. Until then, the urls setter ignores new
         * values.
         */
        fun attach(host: ViewGroup) {
            this.host = host
        }


        ///////////////////////////////////////////////////////////////////////////
        // listen view click
        ///////////////////////////////////////////////////////////////////////////
        override fun onClick(v: View?) {
            // Gets each child click, because the urls setter registers the provider itself as the
            // click listener of every child.
            clickListener?.onClick(v)
        }
    }
}
