/*
 * Copies a list of room types into a new mutable list for use in an Rx map step.
 */
package xy.ixbero.vvlive.android.ui.chating

import io.reactivex.functions.Function
import xy.ixbero.vvlive.android.enums.Room

internal object TagListCopier : Function<List<Room.RoomType>, List<Room.RoomType>> {
    override fun apply(t: List<Room.RoomType>): List<Room.RoomType> {
        // toMutableList always creates a new list, even when the input is empty.
        return t.toMutableList()
    }

}
