/*
 * Shows a single-image flow item in one ImageView sized to the image's aspect ratio within fixed
 * bounds, then loads its preview through Glide at that size. Taps go to the click listener with
 * position 0. The view's attach state feeds the exposure tracker.
 */
package xy.ixbero.vvlive.android.ui.flow

import android.graphics.Point
import android.view.View
import android.widget.ImageView
import org.jetbrains.anko.dip
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.ui.UiConfig
import xy.ixbero.vvlive.android.ui.flow.FlowingContract.FlowItem

open class PictureViewHolder(itemView: View) : FlowViewHolder2(itemView) {

    private val imageView: ImageView = itemView.findViewById(R.id.image1)
    /**
     * The bounds are a width under 70% of the device width and a height under 196dp, with no side
     * below 100dp.
     */
    private val maxWidth = (UiConfig.deviceWidth * 0.7f).toInt()
    private val maxHeight = imageView.context.dip(196)
    private val minSize = imageView.context.dip(100)
    private val imageSize = Point()

    init {
        imageView.apply {
            setOnClickListener {
                clickListener?.onItemClick(this@PictureViewHolder, it, 0)
            }
            addOnAttachStateChangeListener(exposureTracker)
        }
    }

    override fun bind(item: FlowItem, position: Int) {
        val flow = item.flow ?: return
        bindFlow(flow)

        // Items with any other image count get only the shared flow binding here.
        if (flow.imageCount == 1) {
            val image = flow.images!![0]
            val w = image.width
            val h = image.height
            val finalWidth: Int
            val finalHeight: Int
            // Inside the bounds the natural size is kept, otherwise the longer side is scaled to the bound
            if (w < maxWidth && h < maxHeight && w >= minSize && h >= minSize) {
                finalWidth = w
                finalHeight = h
            } else {
                // Example with maxWidth 756, maxHeight 588 and minSize 300: a 2000x1000 image uses
                // the max pair, and since w > h the ratio is 756/2000, giving 756x378. A 200x150
                // image uses minSize, with ratio 300/200, giving 300x225.
                val (mh, mw) = if (w < maxWidth && h < maxHeight) {
                    Pair(minSize, minSize)
                } else {
                    Pair(maxHeight, maxWidth)
                }
                val ratio = if (w < h) (mh / h.toFloat()) else (mw / w.toFloat())
                finalWidth = Math.round(w * ratio)
                finalHeight = Math.round(ratio * h)
            }
            // imageSize is refreshed only when the view has layout params; otherwise the Glide
            // override reuses the previous bind's size.
            imageView.layoutParams?.let { params ->
                params.width = finalWidth
                params.height = finalHeight
                imageSize.x = finalWidth
                imageSize.y = finalHeight
                imageView.layoutParams = params
                imageView.requestLayout()
            }
            glide.load(image.displayPreview)
                .override(imageSize.x, imageSize.y)
                .placeholder(R.drawable.ic_default_pic)
                .error(R.drawable.ic_default_pic)
                .centerCrop()
                .into(imageView)
        }
    }

    override fun onShown() {
        super.onShown()
        // Reports the image as detached to the exposure tracker before dropping the drawable.
        exposureTracker.onViewDetachedFromWindow(imageView)
        imageView.setImageDrawable(null)
    }

}
