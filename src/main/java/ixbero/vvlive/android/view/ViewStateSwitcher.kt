/*
 * Shows one of several drawable resources on a host view by index: as its image when isImageView
 * is set and the host is an ImageView, and as its background otherwise.
 */
package ixbero.vvlive.android.view

import android.view.View
import android.widget.ImageView
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.imageResource

class ViewStateSwitcher(private val host: View, private val bgRes: IntArray, private val isImageView: Boolean) {
    private var enabledState = host.isEnabled
    /**
     * -1 means nothing has been applied yet, so the first setState with a non-empty array applies
     * a resource.
     */
    var curState = -1
        private set

    init {
        setEnabledState(enabledState)
    }
    fun setState(state: Int) {
        // Out-of-range states are clamped: with three resources, 5 becomes 2 and -1 becomes 0; an
        // unchanged index skips reapplying.
        val s = if (state >= bgRes.size) {
            bgRes.size - 1
        } else if (state < 0) {
            0
        } else {
            state
        }

        if (s == curState) return
        curState = s

        applyState(curState)
    }

    fun setEnabledState(state: Boolean) {
        enabledState = state
        host.isEnabled = enabledState
    }

    fun setActive(active: Boolean) {
        // Active maps to index 0 and inactive to index 1.
        setState(if (active) 0 else 1)
    }

    private fun applyState(state: Int) {
        if (state < 0 || state >= bgRes.size) return

        if (isImageView && host is ImageView) {
            host.imageResource = bgRes[state]
        } else {
            host.backgroundResource = bgRes[state]
        }
    }
}
