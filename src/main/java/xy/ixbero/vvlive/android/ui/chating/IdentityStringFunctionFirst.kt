/*
 * Returns the given string unchanged, as an identity mapping.
 */
package xy.ixbero.vvlive.android.ui.chating

private object IdentityStringFunctionFirst : (String) -> String {
	override fun invoke(value: String): String {
		return value
	}
}
