/*
 * Builds the chat input bar as a RelativeLayout holding three inflated parts: an input row at the
 * top, and a picture/camera panel and a voice record panel below it. An InputMode value decides
 * which parts are visible. Setting it tears down the old mode, restyles the views and notifies the
 * chatView callback, which also receives send, picture, camera and record events. Focus on the
 * text field switches to TEXT, the voice button toggles between VOICE and TEXT, and text edits
 * keep the send and more buttons in step.
 */
package xy.ixbero.vvlive.android.ui.im

import com.base.ui.util.DensityUtil
import android.app.Activity
import android.content.Context
import android.support.v4.view.ViewCompat
import android.support.v7.widget.AppCompatButton
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RelativeLayout
import butterknife.ButterKnife
import org.jetbrains.anko.imageResource
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.ui.UiConfig

class ChatInputView : RelativeLayout {

    enum class InputMode {NONE, TEXT, EMOTION, VOICE, MORE}

    /**
     * Assigning the current mode does nothing. Otherwise the old mode is left first, so its panel
     * or keyboard is gone before updateViewsForMode shows the new one, and the callback gets both
     * modes.
     */
    var inputMode: InputMode = InputMode.NONE
        set(mode) {
            if (field != mode) {
                val lastMode = field
                field = mode
                leaveInputMode(lastMode)
                updateViewsForMode()
                chatView?.onInputModeChanged(lastMode, mode)
            }
        }

    /**
     * Returns the field's live Editable, so edits made through it also reach the text watcher.
     */
    val text: Editable
        get() = editText.text

    private lateinit var inputPanel: View
    private lateinit var voiceButton: ImageButton
    private lateinit var editText: EditText
    private lateinit var sendButton: AppCompatButton
    private lateinit var moreButton: View
    private lateinit var morePanel: MorePanelHolder
    private lateinit var voiceRecordPanel: VoiceRecordHolder

    var chatView: ChatInputContract.Callback? = null

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {

        // Inflating with this as root but not attached yields RelativeLayout.LayoutParams, which
        // the casts below need in order to add placement rules.
        inputPanel = LayoutInflater.from(context).inflate(R.layout.ct__inc_input_panel, this, false)
        // The id lets the two panels below be placed with BELOW rules.
        inputPanel.id = R.id.ct_input_panel
        voiceButton = ButterKnife.findById(inputPanel, R.id.ct_voice)
        editText = ButterKnife.findById(inputPanel, R.id.ct_input)
        sendButton = ButterKnife.findById(inputPanel, R.id.ct_send)
        moreButton = ButterKnife.findById(inputPanel, R.id.ct_more_pic)
        var params = inputPanel.layoutParams as LayoutParams
        params.addRule(ALIGN_PARENT_LEFT)
        params.addRule(ALIGN_PARENT_RIGHT)
        params.addRule(ALIGN_PARENT_TOP)
        addView(inputPanel)

        var panel = LayoutInflater.from(context).inflate(R.layout.ct__inc_more_panel, this, false)
        panel.id = R.id.ct_more_panel
        morePanel = MorePanelHolder(panel)
        params = panel.layoutParams as LayoutParams
        params.topMargin = DensityUtil.dp(12)
        params.addRule(BELOW, R.id.ct_input_panel)
        params.addRule(ALIGN_PARENT_LEFT)
        params.addRule(ALIGN_PARENT_RIGHT)
        addView(panel)

        panel = LayoutInflater.from(context).inflate(R.layout.inc_layout_voice_record, this, false)
        voiceRecordPanel = VoiceRecordHolder(panel)
        voiceRecordPanel.iconView.imageResource = R.mipmap.ic_luyin
        voiceRecordPanel.iconView.visibility = View.VISIBLE
        voiceRecordPanel.eventListener = object: VoiceRecordHolder.RecordEventListener {
            override fun onRecordEvent(event: Int) {
                // Event codes reported by the voice record panel
                when(event) {
                    2 -> {
                        voiceRecordPanel.tipText.text = "上划取消"
                    }
                    1 -> {
                        voiceRecordPanel.tipText.text = "松开发送"
                        voiceRecordPanel.iconView.visibility = View.GONE
                    }
                    // Codes 4 and 8 restore the idle hint and icon and clear the timer text.
                    4,
                    8 -> {
                        voiceRecordPanel.tipText.text = "按住录制语音"
                        voiceRecordPanel.iconView.visibility = View.VISIBLE
                        voiceRecordPanel.timeText.text = ""
                    }
                }
                // Every code, including ones not matched above, is forwarded.
                chatView?.onRecordEvent(event)
            }
        }
        // The countdown is 60,000 ms, that is 60 seconds.
        voiceRecordPanel.setCountdownMillis(60_000)
        voiceRecordPanel.previewAllowed = true
        params = panel.layoutParams as LayoutParams
        params.addRule(BELOW, R.id.ct_input_panel)
        params.addRule(ALIGN_PARENT_LEFT)
        params.addRule(ALIGN_PARENT_RIGHT)
        voiceRecordPanel.setButtonsVisible(false, false)
        ViewCompat.setElevation(panel, UiConfig.pageSize.toFloat())
        addView(panel)

        // In the layout editor the bar is previewed in TEXT mode; chatView is still null, so no
        // callback fires.
        if (isInEditMode) {
            inputMode = InputMode.TEXT
        }
        // This call is needed even outside edit mode, because the setter reacts only to a change
        // and the initial NONE state never triggers it.
        updateViewsForMode()
        bindListeners()
    }

    /**
     * Only NONE hides both panels. TEXT leaves them alone, relying on leaveInputMode having hidden
     * the previous one. VOICE and MORE only show their own panel, and EMOTION changes nothing.
     */
    fun updateViewsForMode() {
        when(inputMode) {
            InputMode.NONE -> {
                inputPanel.visibility = View.VISIBLE
                sendButton.visibility = View.GONE
                moreButton.visibility = View.VISIBLE
                editText.visibility = View.VISIBLE
                voiceRecordPanel.hide()
                morePanel.hide()
            }
            InputMode.TEXT -> {
                inputPanel.visibility = View.VISIBLE
                sendButton.visibility = View.VISIBLE
                moreButton.visibility = View.GONE
                editText.visibility = View.VISIBLE
                updateSendButton()
            }
            InputMode.VOICE -> {
                inputPanel.visibility = View.VISIBLE
                voiceRecordPanel.show()
            }
            InputMode.MORE -> morePanel.show()
            else -> {}
        }
    }

    private fun bindListeners() {
        sendButton.setOnClickListener { chatView?.onSendClick() }

        // Losing focus does not change the mode.
        editText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                inputMode = InputMode.TEXT
            }
        }

        voiceButton.setOnClickListener {
            if (inputMode == InputMode.VOICE) {
                inputMode = InputMode.TEXT
            } else {
                inputMode = InputMode.VOICE
            }
        }

        editText.addTextChangedListener(TextChangeWatcher())

        // The more button asks for a picture directly, using the same callback as the picture
        // button in the more panel.
        moreButton.setOnClickListener { chatView?.onPictureClick() }
    }

    fun clearText() {
        editText.setText("")
    }

    /**
     * In TEXT mode, empty text shows the more button and hides send. Any text shows send and makes
     * the more button INVISIBLE, so it keeps its space. In other modes only send is hidden.
     */
    private fun updateSendButton() = if (inputMode == InputMode.TEXT) {
        val noText = editText.text.isEmpty()
        sendButton.visibility = if (noText) View.GONE else View.VISIBLE
        moreButton.visibility = if (noText) View.VISIBLE else View.INVISIBLE
    } else sendButton.setVisibility(View.GONE)

    private inner class TextChangeWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        // Runs after every edit, including clearText, so the buttons follow the text.
        override fun afterTextChanged(s: Editable) = updateSendButton()
    }

    /**
     * Undoes what the old mode showed; EMOTION and NONE have nothing to undo.
     */
    private fun leaveInputMode(mode: InputMode) {
        when(mode) {
            InputMode.NONE -> {}
            InputMode.TEXT -> {
                // The keyboard is hidden through the activity's focused view, or through editText
                // when the context is not an Activity or nothing has focus. Focus is then cleared,
                // which does not switch the mode back because the focus listener reacts only to
                // gaining focus.
                val focusView = (context as? Activity)?.run {
                    currentFocus
                } ?: editText
                (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                        .hideSoftInputFromWindow(focusView.windowToken, 0)
                editText.clearFocus()
                sendButton.visibility = View.GONE
            }
            InputMode.EMOTION -> {}
            InputMode.VOICE -> {
                voiceRecordPanel.hide()
            }
            InputMode.MORE -> {
                morePanel.hide()
            }
        }
    }

    /**
     * Clicks are matched by identity against the two buttons, and any other view is ignored.
     */
    private inner class MorePanelHolder(private val panelView: View) : View.OnClickListener {

        private val pictureButton: View = ButterKnife.findById(panelView, R.id.picture)
        private val cameraButton: View = ButterKnife.findById(panelView, R.id.camera)

        init {
            pictureButton.setOnClickListener(this)
            cameraButton.setOnClickListener(this)
        }

        fun show() {
            panelView.visibility = View.VISIBLE
        }

        fun hide() {
            panelView.visibility = View.GONE
        }

        override fun onClick(v: View) {
            when {
                v === pictureButton -> chatView?.onPictureClick()
                v === cameraButton -> chatView?.onCameraClick()
            }
        }

    }

}
