/*
 * A bottom sheet that lets the user pick a count from 1 to 20 and hands it back through
 * CountListener. The caller sets the listener and an optional starting count before the sheet is
 * shown. createView binds the views and wires the buttons, and onActivityCreated then fixes the
 * range and starting value. Only the OK button reports the picked value, and it does so just
 * before the sheet is dismissed.
 */
package xy.ixbero.vvlive.android.ui.order

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import biz.kasual.materialnumberpicker.MaterialNumberPicker

import butterknife.ButterKnife

import xy.ixbero.android.base.app.BottomSheetFragment
import xy.ixbero.android.util.Logger
import xy.ixbero.vvlive.android.R

class CountPickerFragment : BottomSheetFragment() {
    lateinit var cancelButton: Button
    lateinit var okButton: Button
    lateinit var countPicker: MaterialNumberPicker

    private var listener: CountListener? = null
    /**
     * -1 means no count was given. The value is read once in onActivityCreated, so setInitialCount
     * only takes effect if it is called before that.
     */
    private var initialCount = -1

    fun setListener(listener: CountListener) {
        this.listener = listener
    }

    fun setInitialCount(initialCount: Int) {
        this.initialCount = initialCount
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.layout_order_count_picker, container, false)
        view?.apply {
            cancelButton = ButterKnife.findById(this, R.id.cancel)
            okButton = ButterKnife.findById(this, R.id.ok)
            countPicker = ButterKnife.findById(this, R.id.count)

            // Cancel dismisses without telling the listener, while OK notifies first and then
            // dismisses. Both dismiss even if the host's state is already saved.
            cancelButton.setOnClickListener { this@CountPickerFragment.dismissAllowingStateLoss() }
            okButton.setOnClickListener {
                notifyCount()
                this@CountPickerFragment.dismissAllowingStateLoss()
            }
        }
        return view
    }

    override fun getTheme(): Int {
        return R.style.AppTheme_CustomDialog_InApp_BottomSheet
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        countPicker.minValue = 1
        countPicker.maxValue = 20

        // With no initial count the picker starts at its minimum of 1. Any other count goes to the
        // picker as is, so setInitialCount(5) starts it at 5.
        initialCount.let {
            when (it) {
                -1 -> countPicker.value = countPicker.minValue
                else -> countPicker.value = it
            }
        }
    }

    private fun notifyCount() {
        val count = countPicker.value
        if (Logger.isLogEnabled()) {
            Logger.getDefault().debug("picked: count -> $count")
        }
        // With no listener set, the pick is only logged.
        listener?.onCountPicked(count)
    }

    interface CountListener {
        fun onCountPicked(count: Int)
    }
}
