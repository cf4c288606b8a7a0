/*
 * Shows a bottom sheet with one button per option string, then a 12dp gap and a cancel button.
 * setOptions stores the labels and the index callback, and it must be called before createView
 * runs, since the buttons are built from them only once. A tap on an option passes that option's
 * index to the callback and closes the sheet. Dismissal clears both the options and the callback,
 * so the sheet must be given them again before each reuse.
 */
package xy.ixbero.vvlive.android.ui.chating

import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.support.v4.UI
import org.jetbrains.anko.textColor
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.view
import xy.ixbero.android.base.app.BottomSheetFragment
import xy.ixbero.vvlive.android.R

class OptionsDialog: BottomSheetFragment() {

    /**
     * Stays null until setOptions is called; if it is still null when the view is built, only the
     * gap and the cancel button appear.
     */
    private var options: Array<String>? = null
    /**
     * @param: 选项索引
     * */
    var callback: ((Int) -> Unit)? = null
        /**
         * Only setOptions assigns it from outside, together with the options, so the indexes
         * always match the current labels.
         */
        private set
    
    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return UI {
            linearLayout {
                orientation = LinearLayout.VERTICAL
                options?.forEachIndexed { index, s ->
                    button {
                        textColor = ContextCompat.getColor(context, R.color.textPrimary)
                        backgroundResource = R.drawable.selector_list_item_white
                        val padding = dip(16)
                        horizontalPadding = padding
                        verticalPadding = padding
                        setOnClickListener {
                            // The index is zero-based; for options ["a", "b"], tapping "b" passes
                            // 1.
                            callback?.invoke(index)
                            // Closes without throwing even if the host's state has already been
                            // saved.
                            dismissAllowingStateLoss()
                        }
                        text = s
                    }
                }
                view {
                    backgroundResource = R.color.windowBackground
                }.lparams(width = matchParent, height = dip(12))
                button {
                    textColor =ContextCompat.getColor(context, R.color.textSecondary)
                    backgroundResource = R.drawable.selector_list_item_white
                    val padding = dip(16)
                    horizontalPadding = padding
                    verticalPadding = padding
                    // Cancel closes the sheet without calling the callback.
                    setOnClickListener { dismissAllowingStateLoss() }
                    text = "取消"
                }
            }
        }.view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A recreated sheet has lost its options and callback, so it closes.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    fun setOptions(options: Array<String>, callback: ((Int) -> Unit)?) {
        this.options = options
        this.callback = callback
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Clearing here drops the callback reference once the sheet is gone; a later show without
        // setOptions builds no option buttons.
        options = null
        callback = null
    }
}
