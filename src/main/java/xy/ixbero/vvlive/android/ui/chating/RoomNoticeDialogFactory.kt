/*
 * Creates a new RoomNoticeDialog on every call, as a no-argument function.
 */
package xy.ixbero.vvlive.android.ui.chating

object RoomNoticeDialogFactory : () -> RoomNoticeDialog {
    override fun invoke(): RoomNoticeDialog {
        return RoomNoticeDialog()
    }
}
