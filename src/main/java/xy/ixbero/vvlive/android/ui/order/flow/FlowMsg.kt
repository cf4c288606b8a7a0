/*
 * Holds a preformatted time string and the message text that one flow row shows.
 */
package xy.ixbero.vvlive.android.ui.order.flow

data class FlowMsg(val time: String, val msg: String)
