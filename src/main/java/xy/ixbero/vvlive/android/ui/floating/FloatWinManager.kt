/*
 * Places a FloatIndicator's view in an Activity's content FrameLayout, just above the view with id
 * tabs and near the right edge. show removes the view from any parent and adds it with
 * wrap-content size. It then sets margins in a posted run, once sizes and the tabs position can be
 * read. onShow runs on every show, even when the context is not an Activity or shouldShow refuses.
 * hide delegates to detachView and then onHide.
 */
package xy.ixbero.vvlive.android.ui.floating

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import org.jetbrains.anko.dip
import xy.ixbero.android.util.Logger
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.ui.UiConfig

/**
 * app 悬浮窗实现
 */
class FloatWinManager(
    private val context: Context,
    val indicator: FloatIndicator
) {

    /*
    占位图
     */
    class Placeholder

    private val windowManager: WindowManager
    private val placeholder = Placeholder()
    /**
     * Reused on every show to receive the tabs view's hit rect, relative to its parent.
     */
    private val bounds = Rect()
    private val offset = Point()

    /**
     * Sets both offset components to UiConfig.cacheSize, which is the gap kept from the tabs and
     * from the right edge.
     */
    init {
        windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        offset.x = UiConfig.cacheSize
        offset.y = UiConfig.cacheSize
    }

    fun show() {
        if (context is Activity) {
            val contentID = android.R.id.content

            val decorView = context.window.decorView

            val contentView = decorView.findViewById<View>(contentID) as FrameLayout
            val view = indicator.getView()

            // ChatRoomFloatIndicator refuses when its view is already attached, so a repeated show
            // only re-runs onShow.
            if (indicator.shouldShow()) {
                //移出父容器
                view.parent?.let {
                    if (it is ViewGroup) it.removeView(view)
                }

                //设置基本属性
                view.layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )

                //添加到 Activity
                contentView.addView(view)
                // Runs after the view has been added. Width and height fall back to the measured
                // size, then to 72dp when both are zero.
                view.post {
                    //移动到主界面底部, Activity 页面中应该包含此 View 才可获得其相应的坐标
                    val tabView = contentView.findViewById<View>(R.id.tabs)
                    //获取相对父容器的位置
                    tabView.getHitRect(bounds)
                    val y = bounds.top
                    //目标 View 高度
                    val h = (if (view.height == 0) view.measuredHeight else view.height)
                        .let { if (it == 0) view.context.dip(72) else it }
                    //目标 View 宽度(即不使用宽满布局, 使用 WRAP_CONTENT)
                    val w = (if (view.width == 0) view.measuredWidth else view.width)
                        .let { if (it == 0) view.context.dip(72) else it }

                    //设置 View 的坐标位置
                    view.layoutParams?.let {
                        (it as? FrameLayout.LayoutParams)
                            ?.let {
                                //计算偏移的y坐标: bounds.top - h(目标View高度) - 应该偏移的坐标值
                                val offsetY = y - h - offset.y
                                //计算偏移的x坐标: 屏幕宽度 - w(目标View宽度) - 应该偏移的坐标值
                                val offsetX = UiConfig.deviceWidth - w - offset.y
                                // Example: tabs top 1800, view height 216 and gap 30 give
                                // topMargin 1554. Device width 1080 and view width 216 give
                                // leftMargin 834.
                                it.topMargin = offsetY
                                it.leftMargin = offsetX
                            }
                        view.layoutParams = it
                        view.requestLayout()
                    }

                    if (Logger.isLogEnabled()) {
                        val logger = Logger.getDefault()
                        val params = view.layoutParams as FrameLayout.LayoutParams
                        val msg = "w: " + view.width + " " + w +
                                ", h: " + view.height + " " + h +
                                "; " + params.topMargin +
                                " -- " + params.leftMargin
                        logger.debug(msg)
                    }

                    // Reached only on the posted path, after the margins are set.
                    indicator.onPositioned()
                }
            }
        }
        // Called whether or not the view was added this time.
        indicator.onShow()
    }

    fun hide() {
        if (context is Activity) {
            //移出 View
            indicator.detachView()
            // Does nothing unless the context is an Activity, mirroring show.
            indicator.onHide()
        }
    }

    /**刷新悬浮窗视图*/
    fun refresh() {
        indicator.onShow()
    }

}
