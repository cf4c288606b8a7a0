/*
 * Callback that ConfirmBoxModel fires on a button click, passing itself and the button index.
 */
package xy.ixbero.vvlive.android.ui.order.flow

interface FlowActionListener {

    fun onAction(model: ConfirmBoxModel?, index: Int)

}
