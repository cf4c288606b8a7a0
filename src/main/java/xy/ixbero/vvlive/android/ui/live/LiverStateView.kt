/*
 * Shows the liver's side of the call on the LiveFragment. When the live starts it hides the accept
 * button, centres the deny button and sets beauty through the presenter. Each state change is
 * mapped to status text, and state 2 also reveals the live view. Order updates show or hide the
 * add-order count panel.
 */
package xy.ixbero.vvlive.android.ui.live

import android.view.View
import xy.ixbero.vvlive.android.model2.ServiceOrder
import xy.ixbero.vvlive.android.ui.UiConfig

class LiverStateView(liveFragment: LiveFragment, private val presenter: LiveContract.LivePresenter) : RoomViewBase(liveFragment) {

    override fun onLiveStart() {
        liveFragment.accept.visibility = View.GONE//主播立刻接通的，将接听按钮删除
        liveFragment.deny.apply {
            // post waits for layout, so width and left hold measured values.
            post {
                // Integer math: with deviceWidth 1080, width 200 and left 100, the shift is
                // (1080-200)/2-100, which is 340.
                translationX = ((UiConfig.deviceWidth - width) / 2 - left).toFloat()
            }
        }
        // Through setBeauty this passes 4.5f to the SDK.
        presenter.setBeauty(50)
    }

    override fun onStateChanged(type: Int, state: Int) {
        when(type) {
            // 2049 leaves the current text unchanged, and any unlisted code shows the connecting
            // text.
            1 -> {//呼叫状态
                when(state) {
                    2050 -> liveFragment.status.text = "对方已收到连线请求..."
                    2051 -> liveFragment.status.text = "对方已授受, 连线中..."
                    2052 -> liveFragment.status.text = "对方已拒绝"
                    2053 -> liveFragment.status.text = "对方已授受, 连线..."
                    2049 -> {}
                    else -> {
                        liveFragment.status.text = "正在连线..."
                    }
                }
            }

            2 -> {
                liveFragment.status.text = "正在通话"
                liveFragment.showLiveView()
            }

            3 -> {
                liveFragment.status.text = "已关闭"
            }

        }
    }

    override fun hideOrderPanel() {
        liveFragment.addOrder?.visibility = View.GONE
    }

    override fun onOrderUpdated(order: ServiceOrder?) {
        // A null order or a count of 0 hides the panel, while a count of 3 shows "x3".
        if (order != null) {
            if (order.addOrderCount > 0) {
                liveFragment.addOrderStatusPanel?.visibility = View.VISIBLE
                liveFragment.addOrderCount?.text = "x" + order.addOrderCount
            } else {
                liveFragment.addOrderStatusPanel?.visibility = View.GONE
            }
        } else {
            liveFragment.addOrderStatusPanel?.visibility = View.GONE
        }
    }
}
