/*
 * Inflates a call layout without a parent, binds its views with ButterKnife and moves them into
 * another root. replaceViewsIn first removes each view in root that shares an id with a bound view
 * but is a different instance, copying its text for text views. It then detaches every top-level
 * child of the inflated layout. Each child either passes its layout params to the same-id view
 * still in root or is added to root.
 */
package xy.ixbero.vvlive.android.ui.live

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import xy.ixbero.vvlive.android.R

class LiveVideoHolder(context: Context, layoutId: Int) {

	private lateinit var itemView: ViewGroup
	private lateinit var viewArray: Array<View>
	private lateinit var allChildView: Array<View>

	@BindView(R.id.avatar)
	lateinit var avatar: ImageView

	@BindView(R.id.anim)
	lateinit var anim: View

	@BindView(R.id.status)
	lateinit var status: TextView

	@BindView(R.id.name)
	lateinit var userName: TextView

	@BindView(R.id.age)
	lateinit var age: TextView

	@BindView(R.id.vip)
	lateinit var vip: ImageView

	@BindView(R.id.real)
	lateinit var real: View

	@BindView(R.id.timing)
	lateinit var timingText: TextView

	@BindView(R.id.accept)
	lateinit var accept: ImageButton

	@BindView(R.id.deny)
	lateinit var deny: ImageButton

	@BindView(R.id.error)
	lateinit var errorText: TextView

	@BindView(R.id.add_order_status)
	lateinit var addOrderStatus: View

	init {
		itemView = LayoutInflater.from(context).inflate(layoutId, null) as ViewGroup
		ButterKnife.bind(this, itemView)
		collectViews()
	}

	private fun collectViews() {
		viewArray = arrayOf(avatar, anim, status, userName, age, vip, real, timingText, accept, deny, errorText, addOrderStatus)
		// Snapshot of the top-level children, taken before replaceViewsIn moves any of them out of
		// itemView.
		allChildView = Array(itemView.childCount) { i -> itemView.getChildAt(i) }
	}

	fun replaceViewsIn(root: ViewGroup) {
		for (view in viewArray) {
			val f = root.findViewById<View>(view.id)
			// Skips bound views that are already placed in root.
			if (f === view) continue
			if (f != null) {
				(f.parent as? ViewGroup)?.removeView(f)
			}
			if (view is TextView && f is TextView) {
				view.text = f.text
			}
		}

		for (view in allChildView) {
			(view.parent as? ViewGroup)?.removeView(view)
			val f = root.findViewById<View>(view.id)
			if (f != null) {
				// A child whose id still matches a view in root is not added; that view takes the
				// child's layout params instead.
				f.layoutParams = view.layoutParams
			} else {
				root.addView(view)
			}
		}
	}
}
