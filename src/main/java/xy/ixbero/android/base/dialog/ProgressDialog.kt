package xy.ixbero.android.base.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * Modal "please wait" dialog: a spinning progress bar beside a message. A theme of 0 takes the
 * default dialog theme; with no title the dialog has no title bar.
 */
class ProgressDialog(
    context: Context?,
    theme: Int,
    title: CharSequence?,
    cancelable: Boolean,
    cancelListener: DialogInterface.OnCancelListener?
) : Dialog(context, theme) {

    private val messageView: TextView

    init {
        if (title == null) {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
        } else {
            setTitle(title)
        }
        setCancelable(cancelable)
        setOnCancelListener(cancelListener)
        val padding = (context!!.resources.displayMetrics.density * 16).toInt()
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.HORIZONTAL
        layout.gravity = Gravity.CENTER_VERTICAL
        layout.setPadding(padding, padding, padding, padding)
        layout.addView(ProgressBar(context))
        messageView = TextView(context)
        messageView.setPadding(padding, 0, 0, 0)
        layout.addView(messageView)
        setContentView(layout)
    }

    fun setMessage(message: CharSequence?) {
        messageView.text = message
    }
}
