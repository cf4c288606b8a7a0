/*
 * Keeps Glide GIF playback tied to window attachment: when an ImageView holding a GifDrawable is
 * detached its animation stops, and it starts again on reattach. Other views and drawable types
 * are left untouched.
 */
package xy.ixbero.vvlive.android.ui.flow

import android.view.View
import android.widget.ImageView
import com.bumptech.glide.load.resource.gif.GifDrawable

class AnimatedDrawableAttachListener : View.OnAttachStateChangeListener {
    override fun onViewDetachedFromWindow(v: View?) {
        (v as? ImageView)?.let { iv ->
            val drawable = iv.drawable
            if (drawable is GifDrawable) {
                drawable.stop()
            }
        }
    }

    override fun onViewAttachedToWindow(v: View?) {
        (v as? ImageView)?.let { iv ->
            val drawable = iv.drawable
            if (drawable is GifDrawable) {
                drawable.start()
            }
        }
    }
}
