/*
 * Fades a layout to fully transparent and then detaches it from its parent.
 */
package xy.ixbero.vvlive.android.ui.chating

import android.view.ViewGroup
import android.widget.LinearLayout

class FadeOutRemover(private val layout: LinearLayout) :() -> Unit{
    override fun invoke() {
        // Waits 1450 ms, then fades over 250 ms, so the layout disappears about 1.7 s after the
        // call.
        layout.animate()
                .alpha(0f)
                .setDuration(250)
                .setStartDelay(1450)
                .withEndAction {
                    // Removal happens only when the parent is a ViewGroup; otherwise the layout
                    // stays attached but invisible.
                    layout.run {
                        (parent as? ViewGroup)?.removeView(this)
                    }
                }
                .start()
    }
}
