/*
 * Accepts any value, including null, and does nothing with it.
 */
package xy.ixbero.vvlive.android.ui.chating

object NoOpConsumer : (Any?) -> Unit {
    override fun invoke(value: Any?) {

    }
}
