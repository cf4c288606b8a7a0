/*
 * Replaces any error with a new default-constructed CursorPage of rooms, discarding the throwable.
 */
package xy.ixbero.vvlive.android.ui

import io.reactivex.functions.Function
import xy.ixbero.vvlive.android.auth.CursorPage
import xy.ixbero.vvlive.android.enums.Room

object EmptyTalentOnError : Function<Throwable, CursorPage<Room>> {
  override fun apply(t: Throwable) = CursorPage<Room>()

}
