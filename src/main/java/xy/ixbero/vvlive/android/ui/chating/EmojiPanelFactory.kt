/*
 * Creates a new FacePickerDialog on every call, as a no-argument function.
 */
package xy.ixbero.vvlive.android.ui.chating

object EmojiPanelFactory: () -> FacePickerDialog {
    override fun invoke(): FacePickerDialog {
        return FacePickerDialog()
    }
}
