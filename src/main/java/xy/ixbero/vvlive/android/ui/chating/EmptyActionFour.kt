/*
 * A no-argument action that does nothing, for places that require a callback.
 */
package xy.ixbero.vvlive.android.ui.chating

private object EmptyActionFour : () -> Unit {
	override fun invoke() {

	}
}
