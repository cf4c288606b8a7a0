/*
 * Returns its input unchanged, serving as a joinToString transform.
 */
package xy.ixbero.vvlive.android.ui

object IdentityStringMapper : (String) -> String {
  override fun invoke(from: String): String = from
}
