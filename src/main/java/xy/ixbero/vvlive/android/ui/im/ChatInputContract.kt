/*
 * Callbacks a chat input view reports to its host: mode switches, send, picture, camera and
 * recording events.
 */
package xy.ixbero.vvlive.android.ui.im

interface ChatInputContract {

    interface Callback : VoiceRecordHolder.RecordEventListener {
        fun onInputModeChanged(old: ChatInputView.InputMode, newMode: ChatInputView.InputMode)
        fun onSendClick()
        fun onPictureClick()
        fun onCameraClick()
    }
}
