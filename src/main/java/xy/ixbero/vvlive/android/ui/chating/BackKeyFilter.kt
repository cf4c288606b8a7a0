/*
 * Keeps only back-key presses: true when the key code is BACK and the action is DOWN, so releases
 * fail.
 */
package xy.ixbero.vvlive.android.ui.chating

import android.view.KeyEvent
import io.reactivex.functions.Predicate

object BackKeyFilter : Predicate<KeyEvent> {
    override fun test(it: KeyEvent): Boolean {
        it.run { return keyCode == KeyEvent.KEYCODE_BACK && action == KeyEvent.ACTION_DOWN }
    }
}
