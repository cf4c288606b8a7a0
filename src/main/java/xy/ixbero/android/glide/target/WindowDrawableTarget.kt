package xy.ixbero.android.glide.target

import android.graphics.drawable.Drawable
import android.view.Window
import java.lang.ref.WeakReference

/**
 * Target that sets the loaded drawable as the background of a window, held weakly.
 */
class WindowDrawableTarget(window: Window, width: Int, height: Int) : SizedDrawableTarget(width, height) {

    /**
     * Held weakly so a pending load does not keep the window alive.
     */
    private val windowRef = WeakReference<Window>(window)

    override fun setResource(drawable: Drawable?) {
        super.setResource(drawable)

        // If the window has been collected, the drawable is dropped.
        windowRef.get()?.let {
            it.setBackgroundDrawable(drawable)
        }

    }
}
