/*
 * Contract that FloatWinManager drives: getView and shouldShow before adding, onPositioned after
 * placement, onShow after show, and detachView then onHide.
 */
package xy.ixbero.vvlive.android.ui.floating

import android.content.Context
import android.view.View

abstract class FloatIndicator(
    val context: Context
) : View.OnClickListener {

    var active: Boolean = false
        protected set

    abstract fun getView(): View

    abstract fun detachView()

    open fun shouldShow(): Boolean = true

    open fun onPositioned() {}

    open fun onShow() {}

    open fun onHide() {}

}
