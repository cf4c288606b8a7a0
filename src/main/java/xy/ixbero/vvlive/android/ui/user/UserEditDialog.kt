/*
 * A bottom-sheet dialog for entering text. Callers fill the DialogState from getState and then
 * call showDialog. The view copies hint, text, singleLine and the button label from that state.
 * The OK button passes the current text to the listener and then dismisses. The listener is
 * cleared both on OK and on dismiss, so it fires at most once until a caller sets it again.
 */
package xy.ixbero.vvlive.android.ui.user

import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import butterknife.ButterKnife
import org.jetbrains.anko.singleLine
import xy.ixbero.android.base.app.BottomSheetFragment
import xy.ixbero.vvlive.android.R

class UserEditDialog : BottomSheetFragment() {

    private val state = DialogState()
    private lateinit var tipView: TextView
    private lateinit var editText: EditText
    private lateinit var okButton: Button


    override fun createView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.layout_text_edit, parent, false).apply {
            tipView = ButterKnife.findById(this, R.id.tip)
            editText = ButterKnife.findById(this, R.id.edit)
            okButton = ButterKnife.findById(this, R.id.ok)

            okButton.setOnClickListener {
                val listener = state.listener

                listener?.onSelected(editText.text.toString())
                state.listener = null
                dismissAllowingStateLoss()
            }

        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        tipView.text = state.hint
        editText.setText(state.text)
        editText.singleLine = state.singleLine
        // This makes the next onResume set the text again and put the cursor at its end. The flag
        // is cleared there, so later resumes keep what the user has typed.
        state.restoreText = true

        okButton.text = state.buttonText

    }

    override fun onResume() {
        super.onResume()
        // ADJUST_PAN moves the window so the soft keyboard does not cover the edit box.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        if (state.restoreText) {
            state.restoreText = false

            editText.setText(state.text)
            editText.setSelection(editText.text.length)
        }
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        state.listener = null
    }

    override fun getTheme(): Int {
        return R.style.AppTheme_CustomDialog_InApp_BottomSheet
    }

    fun getState() = state

    fun showDialog(activity: FragmentActivity) {

        show(activity.supportFragmentManager, "editText")

    }

    class DialogState {
        var hint: CharSequence = ""
        var text: CharSequence = ""
        var singleLine: Boolean = false
        /**
         * Declared val, so the OK button always shows this label.
         */
        val buttonText: CharSequence = "确定"
        var restoreText = false
        var listener: TextConfirmListener? = null
    }

    interface TextConfirmListener {
        fun onSelected(text: String)
    }
}
