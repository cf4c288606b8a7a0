/*
 * Wraps a ProgressDialog that is built lazily on show and dropped on dismiss, so each show after a
 * dismiss creates a new dialog.
 */
package xy.ixbero.vvlive.android.ui

import android.content.Context
import xy.ixbero.android.base.dialog.ProgressDialog

class LoadingDialog(private val context: Context?, private var message: String) {
    private var progressDialog: ProgressDialog? = null
    private var clearOnDismiss = true
    private var cancelable = false


    /**
     * Takes effect only when the dialog is next created: on the first show after construction or
     * after a dismiss.
     */
    fun setCancelable(cancelable: Boolean) {
        this.cancelable = cancelable
    }

    fun show() {
        // With a null context, show does nothing.
        if (this.context != null) {
            if (this.progressDialog == null) {
                this.progressDialog = ProgressDialog(this.context, 0, null, this.cancelable, null)
            }
            this.progressDialog?.setMessage(this.message)
            this.progressDialog?.show()
        }
    }

    fun dismiss() {
        this.progressDialog?.let {
            it.dismiss()
            if (this.clearOnDismiss) {
                this.progressDialog = null
            }
        }
    }
}
