package xy.ixbero.android.glide.target

import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.BaseTarget
import com.bumptech.glide.request.target.SizeReadyCallback
import com.bumptech.glide.request.transition.Transition

/**
 * Target that loads a drawable at a fixed size and hands every state to [setResource].
 */
open class SizedDrawableTarget @JvmOverloads constructor(val width: Int, val height: Int) : BaseTarget<Drawable>() {


    private var currentDrawable: Drawable? = null

    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        currentDrawable = resource
        setResource(resource)
    }

    /**
     * Glide starts the load only after onSizeReady; with a zero or negative dimension it is never
     * called and the request never starts.
     */
    override fun getSize(cb: SizeReadyCallback) {
        // Only report a size when both dimensions are positive
        if (width > 0 && height > 0) {
            cb.onSizeReady(width, height)
        }
    }

    /**
     * getSize stores no callback, so there is nothing to remove.
     */
    override fun removeCallback(cb: SizeReadyCallback) {

    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        currentDrawable = errorDrawable
        setResource(errorDrawable)
    }

    override fun onLoadCleared(placeholder: Drawable?) {
        currentDrawable = placeholder
        setResource(placeholder)
    }

    /**
     * The base does nothing. Receives null when no error or placeholder drawable is set.
     */
    open fun setResource(drawable: Drawable?) {

    }
}
