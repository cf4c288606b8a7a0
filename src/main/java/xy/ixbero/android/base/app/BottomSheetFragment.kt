/*
 * The dialog is a BottomSheetDialog with this fragment's theme, so the cached content shows as a
 * bottom sheet.
 */
package xy.ixbero.android.base.app

import android.app.Dialog
import android.os.Bundle
import android.support.design.widget.BottomSheetDialog

/**
 * BottomSheet形式的对话框Fragment，基于[BaseDialogFragment]
 *
 */
abstract class BottomSheetFragment : BaseDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(context!!,
            theme)
    }
}
