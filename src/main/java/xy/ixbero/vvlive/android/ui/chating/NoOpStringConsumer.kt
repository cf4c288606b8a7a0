/*
 * Accepts a string and does nothing with it.
 */
package xy.ixbero.vvlive.android.ui.chating

private object NoOpStringConsumer : (String) -> Unit {
	override fun invoke(value: String) {

	}
}
