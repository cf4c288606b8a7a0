/*
 * Maps each key event to itself, widened to Any, as an RxJava mapping function.
 */
package xy.ixbero.vvlive.android.ui.chating

import android.view.KeyEvent
import io.reactivex.functions.Function

object BackKeyMapper : Function<KeyEvent, Any> {
    override fun apply(it: KeyEvent): Any {
        return it
    }
}
