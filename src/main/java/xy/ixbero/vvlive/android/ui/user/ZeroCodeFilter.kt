/*
 * Maps a WeChat pay code to true only when it equals 0.
 */
package xy.ixbero.vvlive.android.ui.user

import io.reactivex.functions.Function

internal object ZeroCodeFilter : Function<Int, Boolean> {

    @Throws(Exception::class)
    override fun apply(wxErrorCode: Int): Boolean = wxErrorCode == 0
}
