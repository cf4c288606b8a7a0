/*
 * Callback with one method for becoming visible and one for becoming hidden.
 */
package xy.ixbero.vvlive.android.callback

interface VisibilityListener {
    fun onShow()
    fun onHide()
}
