/*
 * Shows a centered dialog with a transparent background where the user types a room passcode into
 * a PasscodeView, with a tip, a wrong-password notice and a small spinner below it. createView
 * builds the views. onActivityCreated sets a flag so that the next onResume sets the tip from
 * mode, clears the field, attaches listener and opens the keyboard. Callers drive the status row
 * through showLoading, showWrongPass and hideStatus. A cancel reaches listener.onCancel, and any
 * dismissal hides the soft keyboard 300 ms later.
 */
package xy.ixbero.vvlive.android.ui.chating

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.view.ViewCompat
import android.support.v7.app.AppCompatDialog
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.custom.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.themedProgressBar
import org.jetbrains.anko.themedTextView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import ixbero.vvlive.android.view.PasscodeView
import xy.ixbero.android.base.app.BaseDialogFragment
import xy.ixbero.android.base.app.hideSoftInput
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.UiConfig

class PasscodeFragment : BaseDialogFragment() {
    /**
     * These four are assigned only in createView, so showWrongPass, showLoading and hideStatus
     * must not run before the view exists.
     */
    lateinit var passTip: TextView
    lateinit var passcodeView: PasscodeView
    lateinit var wrongPass: View
    lateinit var loadingView: View
    /**
     * Handed to passcodeView in onResume, so it must be set before the dialog first resumes.
     */
    var listener: PasscodeCallback? = null
    /**
     * Set after each view creation and cleared by the next onResume, so setup runs once per
     * created view and not on every return to the foreground.
     */
    private var ready = false
    /**
     * 2: 设置房间密码，其他: 输入房间密码
     * */
    var mode = 1

    init {
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The custom dialog supplies the transparent, centered, fixed-height window.
        return TransparentDialog(context, theme)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return AnkoContext.create(context!!, container, false).apply {
            verticalLayout {
                backgroundDrawable = GradientDrawable().apply {
                    setCornerRadius(dip(2).toFloat())
                    setColor(ResourcesCompat.getColor(resources, R.color.windowBackground, null))
                }
                themedTextView(R.style.Text_Title_Name) {
                    textSize = 14f
                    text = "输入房间密码"
                    gravity = Gravity.CENTER
                }.lparams(width = wrapContent, height = dip(48)) {
                    gravity = Gravity.CENTER_HORIZONTAL
                    topMargin = dip(8)
                }
                passcodeView = customView<PasscodeView> {

                }.lparams(width = matchParent, height = wrapContent) {
                    leftMargin = dip(18)
                    rightMargin = dip(18)
                }
                linearLayout {
                    passTip = themedTextView(R.style.Text_Item) {
                    }
                    wrongPass = themedTextView(R.style.Text_Item) {
                        text = "密码错误"
                        textColor = ResourcesCompat.getColor(resources, R.color.colorPrimary, null)
                    }.lparams(width = wrapContent, height = wrapContent) {
                        leftMargin = UiConfig.cacheSize
                    }
                    loadingView = themedProgressBar(R.style.Widget_AppCompat_ProgressBar) {
                    }.lparams(width = dip(14), height = dip(14)) {
                        leftMargin = UiConfig.cacheSize
                    }
                }.lparams(width = wrapContent, height = wrapContent) {
                    gravity = Gravity.CENTER_HORIZONTAL
                    topMargin = dip(18)
                }
                // The frame params give the content 24dp side margins inside the full-width
                // window.
                layoutParams = FrameLayout.LayoutParams(matchParent, matchParent).apply {
                    leftMargin = dip(24)
                    rightMargin = dip(24)
                }
            }
        }.view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        ready = true
    }

    override fun onResume() {
        super.onResume()
        if (ready) {
            ready = false
            when (mode) {
                2 -> {
                    // With a codeCount of 4, the tip tells the user that after entering 4 digits
                    // the room locks itself.
                    passTip.text = "输入${passcodeView.codeCount}位密码后，房间会自动上锁"
                }
                else -> {
                    passTip.text = "房间加密请输入房间密码"
                }
            }
            hideStatus()
            passcodeView.passcode = ""
            passcodeView.passCodeInputListener = listener
            // The keyboard request is posted to the view's queue, so it runs after this resume
            // pass rather than inside it.
            passcodeView.post(object : Runnable {
                override fun run() {
                    passcodeView.showKeyboard()
                }
            })
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        // This runs only on cancel, such as a back press, and not on a plain dismiss.
        listener?.onCancel()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops both references to the caller's listener so it is not held past destruction.
        listener = null
        passcodeView.passCodeInputListener = null
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        context?.let {
            if (it is Activity) {
                val handler = AppComponentHolder.appc.getMainHandler()
                val window = it.getWindow()
                val decorView = window.decorView
                // The soft keyboard is hidden through the host activity's decor view 300 ms after
                // the dialog closes; this happens only when the context is an Activity.
                handler.postDelayed(DecorViewTask(decorView), 300L)
            }
        }
    }

    fun showWrongPass() {
        // The notice stays visible, while 500 ms later the field is cleared and the keyboard
        // reopens for another try.
        wrongPass.setVisibility(View.VISIBLE)
        val handler = AppComponentHolder.appc.getMainHandler()
        handler.postDelayed(ResetPasscodeTask(passcodeView), 500L)
    }

    fun showLoading() {
        loadingView.setVisibility(View.VISIBLE)
        // The loading state replaces any earlier wrong-password notice.
        wrongPass.setVisibility(View.GONE)
    }

    fun hideStatus() {
        loadingView.setVisibility(View.GONE)
        wrongPass.setVisibility(View.GONE)
    }

    /**
     * Adds a cancel notice to PasscodeView's input listener, so one object receives both.
     */
    interface PasscodeCallback : PasscodeView.PassCodeListener {
        fun onCancel()
    }

    companion object

    private class TransparentDialog(context: Context?, themeResId: Int) : AppCompatDialog(context, themeResId) {
        private val background = ColorDrawable(Color.TRANSPARENT)

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            val window = window
            if (window != null) {
                window.setBackgroundDrawable(background)
                val attributes = window.attributes
                attributes.gravity = Gravity.CENTER
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                window.attributes = attributes
                // The window spans the full width at a fixed 184dp height, and its soft input mode
                // pans the content instead of resizing it.
                window.setLayout(matchParent, window.context.dip(184))
            }
        }

        override fun onBackPressed() {
            // Cancels on every back press regardless of the cancelable flag, which routes to the
            // fragment's onCancel.
            cancel()
        }
    }

    private class DecorViewTask(private val view: View) : Runnable {
        override fun run() {
            view.hideSoftInput()
        }

    }

    private class ResetPasscodeTask(private val passcodeView: PasscodeView) : Runnable {
        override fun run() {
            // This skips the reset if the dialog closed during the 500 ms delay.
            if (ViewCompat.isAttachedToWindow(passcodeView)) {
                passcodeView.passcode = ""
                passcodeView.showKeyboard()
            }
        }
    }
}
