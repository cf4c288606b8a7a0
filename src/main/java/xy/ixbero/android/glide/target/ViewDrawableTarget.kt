package xy.ixbero.android.glide.target

import android.graphics.drawable.Drawable
import android.support.v4.view.ViewCompat
import android.view.View
import com.bumptech.glide.request.target.ViewTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Target that sets the loaded drawable as the background of a view.
 */
open class ViewDrawableTarget(view: View) : ViewTarget<View, Drawable>(view) {


    override fun onLoadFailed(errorDrawable: Drawable?) {
        super.onLoadFailed(errorDrawable)
        setResource(errorDrawable)
    }

    /**
     * As in onLoadFailed, super is called; the placeholder, possibly null, replaces the
     * background.
     */
    override fun onLoadCleared(placeholder: Drawable?) {
        super.onLoadCleared(placeholder)
        setResource(placeholder)
    }

    /**
     * The transition is ignored, so the drawable is set at once without animation.
     */
    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {

        setResource(resource)

    }

    protected open fun setResource(drawable: Drawable?) {
        ViewCompat.setBackground(view, drawable)
    }

}
