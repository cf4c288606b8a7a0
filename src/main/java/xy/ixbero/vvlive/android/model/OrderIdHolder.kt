/*
 * Holds an order id; count is private and cannot be read outside the class.
 */
package xy.ixbero.vvlive.android.model

class OrderIdHolder(val orderId: String, private val count: Int)
