/*
 * Extends the base post row with two thumbnail views, which are filled for posts that have exactly
 * two images. Clicks on either thumbnail go to the shared click listener along with that image's
 * index. Both views are registered with the exposure tracker through attach-state changes. Binding
 * first runs the base post binding, then loads both previews centre-cropped at a fixed square
 * size, with a default picture shown while loading or on error.
 */
package xy.ixbero.vvlive.android.ui.flow

import android.graphics.Point
import android.view.View
import android.widget.ImageView
import org.jetbrains.anko.dip
import xy.ixbero.vvlive.android.R

open class FlowViewHolder(itemView: View)
    : FlowViewHolder2(itemView) {

    val image1: ImageView = itemView.findViewById(R.id.image1)

    val image2: ImageView = itemView.findViewById(R.id.image2)

    private val thumbSize = Point()

    init {
        // Index 0 or 1 tells the listener which thumbnail was tapped.
        val listener = View.OnClickListener {
            if (it == image1) {
                clickListener?.onItemClick(this, it, 0)
            } else if (it == image2) {
                clickListener?.onItemClick(this, it, 1)
            }
        }

        image1.setOnClickListener(listener)
        image2.setOnClickListener(listener)

        image1.addOnAttachStateChangeListener(exposureTracker)
        image2.addOnAttachStateChangeListener(exposureTracker)

        // The square thumbnail size is converted from dp to pixels once, here, and reused on every
        // bind.
        thumbSize.x = image1.context.dip(178)
        thumbSize.y = image1.context.dip(178)
    }

    override fun bind(item: FlowingContract.FlowItem, i: Int) {

        val f = item.flow
        if (f != null) {
            bindFlow(f)

            // With any other image count, this method doesn't touch image1 or image2.
            if (f.imageCount == 2) {
                // 缩略图
                glide.load(f.images!![0].displayPreview)
                        .override(thumbSize.x, thumbSize.y)
                        .placeholder(R.drawable.ic_default_pic)
                        .error(R.drawable.ic_default_pic)
                        .centerCrop()
                        .into(image1)

                glide.load(f.images!![1].displayPreview)
                        .override(thumbSize.x, thumbSize.y)
                        .placeholder(R.drawable.ic_default_pic)
                        .error(R.drawable.ic_default_pic)
                        .centerCrop()
                        .into(image2)
            }

        }
    }

    override fun onShown() {
        super.onShown()

        exposureTracker.onViewDetachedFromWindow(image1)
        exposureTracker.onViewDetachedFromWindow(image2)

        image1.setImageDrawable(null)
        image2.setImageDrawable(null)
    }
}
