/*
 * Watches global layouts of the host's view tree and reads the window's visible frame to notice
 * keyboard changes. While isKeyboardShown returns true, the largest visible top seen is kept as
 * the offset; otherwise onKeyboardChanged fires whenever the visible height differs from the last
 * one seen. The listener is added in the constructor and stays until detach is called.
 */
package ixbero.vvlive.android.view

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import xy.ixbero.android.util.Logger

abstract class KeyboardVisibilityObserver(val host: View) {
    private var offset: Int = 0
    private var previousHeight: Int = 0
    private val visibleRect = Rect()

    private val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        host.getWindowVisibleDisplayFrame(visibleRect)
        // visibleRect now holds the part of the window that is still visible.
        if (isKeyboardShown()) {
            if (visibleRect.top > offset) {
                setOffset(visibleRect.top)
                if (Logger.isLogEnabled()) {
                    Logger.getDefault().debug("input: $offset")
                }
            }
        } else {
            // previousHeight starts at 0, so the first layout with a nonzero visible height also
            // fires.
            if (previousHeight != visibleRect.height()) {
                previousHeight = visibleRect.height()
                onKeyboardChanged()
            }
        }
    }

    init {
        host.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
    }

    abstract fun onKeyboardChanged()

    open protected fun isKeyboardShown(): Boolean {
        return false
    }

    protected fun setOffset(offset: Int) {
        this.offset = offset
    }

    protected fun getOffset(): Int {
        return offset
    }

    fun detach() {
        host.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
    }
}
