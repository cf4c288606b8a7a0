/*
 * Presents a bottom sheet of string tags in a grid for the user to pick from, configured through
 * Options before show is called. onActivityCreated builds the adapter from the options and flags a
 * refresh, and the next onResume reapplies items, selection and column count and expands the
 * sheet. Taps toggle tags up to a maximum. The OK button joins the picked texts, hands them to the
 * listener once and dismisses. The adapter keeps selection by position, so selectedIds and the
 * returned text both refer to indices into items.
 */
package xy.ixbero.vvlive.android.ui.user

import android.content.Context
import android.content.DialogInterface
import android.graphics.Rect
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import butterknife.ButterKnife
import com.base.ui.util.DensityUtil
import xy.ixbero.android.base.adapter.BaseRecyclerAdapter
import xy.ixbero.android.base.app.BottomSheetFragment
import xy.ixbero.vvlive.android.R

class TagSelectDialog : BottomSheetFragment() {
	private lateinit var tip: TextView
	private lateinit var list: RecyclerView
	private lateinit var okButton: Button
	private var adapter: TagAdapter? = null
	val options = Options()
	/**
	 * Sets the sheet to expanded so the whole grid is visible instead of only its collapsed
	 * height; onResume posts it so it runs after the list has been laid out.
	 */
	private fun expandBottomSheet() {
		val bottomSheetDialog = dialog as BottomSheetDialog
		val bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet) as FrameLayout?
		if (bottomSheet != null) {
			val behavior = BottomSheetBehavior.from(bottomSheet)
			behavior.state = BottomSheetBehavior.STATE_EXPANDED
		}
	}

	override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		val view = inflater.inflate(R.layout.layout_list_select_edit, container, false)
		tip = ButterKnife.findById(view, R.id.tip)
		list = ButterKnife.findById(view, R.id.list)
		okButton = ButterKnife.findById(view, R.id.ok)
		okButton.setOnClickListener {
			// A required list is not confirmed without a pick.
			if (options.required && selectedTexts.isEmpty()) {
				Toast.makeText(getContext(), "请至少选择1个", Toast.LENGTH_SHORT).show()
				return@setOnClickListener
			}
			// The listener is cleared after one call so a confirmed dialog cannot report twice.
			options.listener?.onSelected(selectedTexts)
			options.listener = null
			// Allowing state loss avoids the exception a plain dismiss throws once the activity
			// has saved its state.
			dismissAllowingStateLoss()
		}
		return view
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		// The adapter is built only once; without a context nothing is set up, including the tip
		// and button text.
		if (adapter == null) {
			val context = context ?: return
			adapter = TagAdapter(context, options.items.toMutableList())
			val layoutManager = GridLayoutManager(context, options.spanCount)
			list.layoutManager = layoutManager
			list.adapter = adapter
			list.addItemDecoration(TagSpacingDecoration())
			adapter?.setSingleChoice(options.multiSelect)
		}
		tip.text = options.tip
		okButton.text = options.okText
		// Marks the options as pending so the following onResume applies them.
		options.needsRefresh = true
	}

	override fun onResume() {
		super.onResume()
		// Clearing the flag first means later resumes, such as returning from another screen, keep
		// the user's current picks instead of resetting them to selectedIds.
		if (options.needsRefresh) {
			options.needsRefresh = false
			adapter?.let {
				it.setSingleChoice(options.multiSelect)
				// Selection is restored by position, so selectedIds must be indices into the items
				// set just after.
				it.setSelectedPositions(options.selectedIds)
				it.setItems(options.items.toMutableList())
			}
			val layoutManager = list.layoutManager
			if (layoutManager is GridLayoutManager) {
				layoutManager.spanCount = options.spanCount
			}
			list.post { expandBottomSheet() }
		}
	}

	override fun onDismiss(dialog: DialogInterface?) {
		super.onDismiss(dialog)
		// Dismissing without OK, for example by swiping the sheet away, drops the listener without
		// calling it.
		options.listener = null
	}


	override fun getTheme(): Int {
		return R.style.AppTheme_CustomDialog_InApp_BottomSheet
	}

	fun show(activity: FragmentActivity) {
		// Guards against adding the same dialog twice when show is called again while it is
		// already attached.
		if (!isAdded) {
			show(activity.supportFragmentManager, "editText")
		}
	}


	/**
	 * Walks the selection in ascending position order, skips entries set to false and joins the
	 * trimmed texts with a comma and a space. With items a, ' b ' and c, and positions 1 and 2
	 * checked while 0 was unchecked, it returns 'b, c'. With no adapter or no checked tag it
	 * returns an empty string, which the required check treats as no pick.
	 */
	val selectedTexts: String
		get() {
			val adapter = adapter
			if (adapter != null) {
				val selected = ArrayList<String>()
				val selection = adapter.selection
				for (i in 0 until selection.size()) {
					if (selection.valueAt(i)) {
						val text = adapter.getItem(selection.keyAt(i))
						if (text != null) {
							selected.add(text)
						}
					}
				}
				if (selected.isNotEmpty()) {
					return selected.joinToString { it.trim() }
				}
			}
			return ""
		}

	private inner class TagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

		val tagView: TextView = ButterKnife.findById(itemView, R.id.text)

		init {
			itemView.setOnClickListener(this)
		}

		override fun onClick(view: View?) {
			val position = adapterPosition
			// A holder being removed or not yet laid out has no position, so the tap is ignored.
			if (position == RecyclerView.NO_POSITION) {
				return
			}
			val adapter = adapter ?: return
			val checked = adapter.isChecked(position)
			// Only adding is limited: with maxCount 5 and five tags checked, a sixth tap shows a
			// message, while unchecking is always allowed.
			if (!checked && adapter.selectedCount >= options.maxCount) {
				Toast.makeText(getContext(), "最多只能选择${options.maxCount}个", Toast.LENGTH_SHORT).show()
				return
			}
			adapter.setChecked(position, !checked)
		}
	}

	private inner class TagAdapter(context: Context, data: List<String>) : BaseRecyclerAdapter<String, RecyclerView.ViewHolder>(context, data) {
		/**
		 * Maps each position to its checked state. Unchecking stores false rather than removing
		 * the key, so the count is tracked separately instead of being read from the array size.
		 */
		val selection = SparseBooleanArray(16)
		var selectedCount = 0
			private set
		private var singleChoice: Boolean = false

		init {
			// Applies the initial selection from the options when the adapter is first built.
			this.setSelectedPositions(options.selectedIds)
		}

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
			return createTagHolder(parent, viewType)
		}

		override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
			bindTagHolder(holder as TagViewHolder, position)
		}

		fun setSingleChoice(singleChoice: Boolean) {
			this.singleChoice = singleChoice
		}

		/**
		 * Replaces the whole selection, and each id counts as one checked position.
		 */
		fun setSelectedPositions(ids: IntArray?) {
			selection.clear()
			selectedCount = 0
			if (ids != null) {
				for (id in ids) {
					selection.put(id, true)
					selectedCount++
				}
			}
		}

		fun createTagHolder(parent: ViewGroup, viewType: Int): TagViewHolder {
			val view = inflater.inflate(R.layout.inc_item_talent_tag, parent, false)
			return TagViewHolder(view)
		}

		fun bindTagHolder(holder: TagViewHolder, position: Int) {
			val tag = getItem(position)
			if (tag != null) {
				holder.tagView.text = tag
				holder.tagView.isSelected = isChecked(position)
			}
		}

		fun setChecked(position: Int, checked: Boolean) {
			// In single-choice mode the previous selection is cleared first
			if (singleChoice) {
				// The old row is cleared and rebound so its highlight disappears before the new
				// position is set.
				val previousPosition = if (selection.size() > 0) selection.keyAt(0) else RecyclerView.NO_POSITION
				selection.clear()
				selectedCount = 0
				if (previousPosition != RecyclerView.NO_POSITION) {
					notifyItemChanged(previousPosition)
				}
			}
			selection.put(position, checked)
			if (checked) {
				selectedCount++
			} else {
				selectedCount--
			}
			notifyItemChanged(position)
		}

		fun isChecked(position: Int): Boolean {
			// A position that was never touched reads as false.
			return selection[position]
		}
	}


	interface OnConfirmListener {
		fun onSelected(text: String)
	}

	/**
	 * Items, selection, span count and choice mode are applied on creation and on the next flagged
	 * resume, while listener, maxCount and required are read at the moment of a tap or OK.
	 */
	class Options {
		var tip: CharSequence = ""
		var items: List<String> = emptyList()
		var listener: TagSelectDialog.OnConfirmListener? = null
		/**
		 * Positions into items that start checked.
		 */
		var selectedIds: IntArray? = null
		var multiSelect: Boolean = false
		val okText: CharSequence = "确定"
		var spanCount: Int = 3
		var maxCount: Int = 5
		var required: Boolean = false
		var needsRefresh: Boolean = false
	}

	private class TagSpacingDecoration : RecyclerView.ItemDecoration() {
		override fun getItemOffsets(outRect: Rect, view: View?, parent: RecyclerView?, state: RecyclerView.State?) {
			// Each cell gets space above and on both sides, so neighbouring cells end up twice the
			// side value apart.
			outRect.top = DensityUtil.dp(8)
			outRect.left = DensityUtil.dp(4)
			outRect.right = DensityUtil.dp(4)
		}
	}
}
