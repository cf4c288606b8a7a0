/*
 * Turns each CharSequence from the debounced text-change stream into a String for the presenter's
 * search.
 */
package xy.ixbero.vvlive.android.ui

import io.reactivex.functions.Function

internal class SearchTextMapper : Function<CharSequence, String> {
    @Throws(Exception::class)
    override fun apply(t: CharSequence): String {
        return t.toString()
    }
}
