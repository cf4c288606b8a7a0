/*
 * Shows the current room's notice in a scrollable dialog with no title. createView builds the
 * layout with Anko and keeps the notice TextView. onActivityCreated then fills it from
 * RoomStateManager.currentRoom, or dismisses the dialog when no room is set. onResume sizes the
 * window.
 */
package xy.ixbero.vvlive.android.ui.chating

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.content.res.ResourcesCompat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.dip
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.padding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.support.v4.nestedScrollView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.themedTextView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import xy.ixbero.android.base.app.BaseDialogFragment
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.ui.UiConfig

/**
 * 直播间公告面板
 */
class RoomNoticeDialog : BaseDialogFragment() {
    init {
        // A theme of 0 keeps the default dialog theme and only drops the title bar.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0)
    }

    /**
     * Assigned in createView; onActivityCreated reads it later, since the fragment lifecycle
     * creates the view first.
     */
    lateinit var roomNoticeView: TextView

    override fun createView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Wrapping with AppTheme lets the themed text styles resolve; context!! throws if the
        // fragment is not attached.
        return AnkoContext.create(AnkoInternals.wrapContextIfNeeded(context!!, R.style.AppTheme), container, false).apply {
            nestedScrollView {
                // Scrolling lets a long notice stay readable once onResume caps the height.
                isVerticalScrollBarEnabled = true
                verticalLayout {
                    // The padding is twice UiConfig.cacheSize, and the title margin below uses it
                    // once.
                    padding = UiConfig.cacheSize * 2
                    minimumHeight = dip(96)
                    themedTextView("房间公告", R.style.Text_Title).lparams(wrapContent, wrapContent) {
                        gravity = Gravity.CENTER_HORIZONTAL
                    }
                    roomNoticeView = themedTextView(R.style.Text_Item) {
                        id = R.id.room_notice
                        textColor = ResourcesCompat.getColor(resources, R.color.textPrimary, null)
                        singleLine = false
                    }.lparams(wrapContent, wrapContent) {
                        topMargin = UiConfig.cacheSize
                    }
                }
            }
        }.view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val room = RoomStateManager.currentRoom
        if (room == null) {
            // Allowing state loss keeps the dismiss from throwing if the state was already saved.
            this.dismissAllowingStateLoss()
        } else {
            val notice = room.notice
            // A null or empty notice falls back to the default notice string.
            this.roomNoticeView.text = if (notice.isNullOrEmpty()) {
                getString(R.string.default_room_notice)
            } else {
                notice
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val window = dialog.window
        // The width is the device width less 32 dp; the height first wraps the content.
        window.setLayout(UiConfig.deviceWidth - com.base.ui.util.DensityUtil.dp(32), ViewGroup.LayoutParams.WRAP_CONTENT)
        // once laid out, cap the dialog at 60% of the screen height
        window.decorView.post {
            // For example, a device height of 1920 gives 1152; a decor 1500 high is cut to 1152,
            // while one 900 high keeps wrapping.
            val maxHeight = (UiConfig.deviceHeight * .6f).toInt()
            val decor = window.decorView
            if (decor.height > maxHeight) {
                // The width is set again so that only the height changes.
                dialog.window.setLayout(UiConfig.deviceWidth - com.base.ui.util.DensityUtil.dp(32), maxHeight)
            }
        }
    }
}
