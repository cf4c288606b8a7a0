/*
 * Drives the call screen of a LiveFragment. It sets beauty level 30 when the live starts, maps
 * call state codes to status text and shows the live view once the call is in progress, and
 * toggles the add-order button and the count panel. When the accept button is attached, both
 * accept and deny slide to the horizontal center, and accept fades out.
 */
package xy.ixbero.vvlive.android.ui.live

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import xy.ixbero.vvlive.android.model2.ServiceOrder
import xy.ixbero.vvlive.android.ui.UiConfig

class LiveCallPanel(liveFragment: LiveFragment, private val presenter: LiveContract.LivePresenter) : RoomViewBase(liveFragment) {

	override fun onLiveStart() {
		presenter.setBeauty(30)
	}

	override fun onViewAttached(v: View) {
		when (v) {
			liveFragment.accept -> {
				val deny = liveFragment.deny
				val dx = deny.left

				// The translation is the centered left edge minus the current left. For example, a
				// screen of 1080, a width of 200 and a left of 100 give (1080-200)/2-100 = 340.
				deny.animate().setInterpolator(AccelerateDecelerateInterpolator())
						.translationX(((UiConfig.deviceWidth - deny.width) / 2 - dx).toFloat())
						.start()

				val accept = v

				val ax = accept.left
				accept.animate().setInterpolator(AccelerateDecelerateInterpolator())
						.translationX(((UiConfig.deviceWidth - accept.width) / 2 - ax).toFloat())
						.alpha(0f)
						.setListener(object : AnimatorListenerAdapter() {
							override fun onAnimationEnd(animation: Animator) {
								// Set to GONE once the fade ends, so the button no longer takes
								// space or touches.
								accept.visibility = View.GONE
							}
						})
						.start()
			}
			liveFragment.deny -> {
			}
		}
	}

	override fun onStateChanged(type: Int, state: Int) {
		// type 1: connecting (state is the call progress code), 2: in call, 3: closed
		if (type == 1) {
			when (state) {
				2049 -> liveFragment.status.text = "请求与您通话..."
				2050, 2054 -> {
				}
				2051 -> liveFragment.status.text = "您已授受通话, 连线中..."
				2052 -> liveFragment.status.text = "对方已结束"
				2053 -> liveFragment.status.text = "对方已授受, 连线中..."
				else -> liveFragment.status.text = "正在连线..."
			}
		} else if (type == 2) {
			liveFragment.status.text = "正在通话"
			liveFragment.showLiveView()
		} else if (type == 3) {
			liveFragment.status.text = "已关闭"
		}
	}

	override fun hideOrderPanel() {
		liveFragment.addOrder?.visibility = View.VISIBLE
		val task = liveFragment.liveTask
		// The button is shown first and hidden again when there is no task or its order id is null
		// or empty.
		if (task?.orderId.isNullOrEmpty()) {
			liveFragment.addOrder?.visibility = View.GONE
		}
	}

	override fun onOrderUpdated(order: ServiceOrder?) {
		if (order != null && order.addOrderCount > 0) {
			liveFragment.addOrderStatusPanel?.visibility = View.VISIBLE
			liveFragment.addOrderCount?.text = "x" + order.addOrderCount
		} else {
			liveFragment.addOrderStatusPanel?.visibility = View.GONE
		}
	}

}
