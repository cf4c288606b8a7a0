/*
 * Creates a new PasscodeFragment on every call, as a no-argument function.
 */
package xy.ixbero.vvlive.android.ui.chating

object PasscodeFragmentFactory : () -> PasscodeFragment {
    override fun invoke(): PasscodeFragment {
        return PasscodeFragment()
    }
}
