/*
 * Shows a bottom sheet listing caller-supplied text options plus a trailing close entry, and
 * reports the tapped entry's index through a callback. The nested Builder creates one sheet,
 * stores the options and callback on it, then shows it under a tag. createView builds an empty
 * list, and onActivityCreated later fills it, so options must be set before the sheet is shown.
 * Each row's click handler looks up its item, passes that item's index to the callback and
 * dismisses the sheet.
 */
package xy.ixbero.vvlive.android.ui

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.jetbrains.anko.UI
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent
import xy.ixbero.android.base.adapter.BaseRecyclerAdapter
import xy.ixbero.android.base.app.BottomSheetFragment
import xy.ixbero.vvlive.android.R
import org.jetbrains.anko.support.v4.UI as fragmentUI

class BottomOptionsDialogFragment : BottomSheetFragment() {

    /**
     * Pairs an option's text with its position in the caller's list; the close entry uses
     * CLOSE_BUTTON_ID as its index instead.
     */
    private data class OptionItem(val index: Int, val text: CharSequence)

    class Builder(private val tag: String = "bottomOpts") {
        /**
         * The lazy delegate makes every setter and show on one Builder act on the same fragment
         * instance.
         */
        private val dialog: BottomOptionsDialogFragment by lazy { BottomOptionsDialogFragment() }

        /**
         * Options are read once, in onActivityCreated. For example, ["A", "B"] becomes rows A (0),
         * B (1) and the close row (CLOSE_BUTTON_ID).
         */
        fun setOptions(options: List<CharSequence>): Builder {
            dialog.apply {
                this.options = options
            }
            return this
        }

        /**
         * The callback also fires with CLOSE_BUTTON_ID when the close row is tapped; with null,
         * taps only dismiss the sheet.
         */
        fun setCallback(callback: ((Int) -> Unit)?): Builder {
            dialog.apply {
                this.callback = callback
            }
            return this
        }

        fun show(fragmentManager: android.support.v4.app.FragmentManager) {
            dialog.show(fragmentManager, tag)
        }
    }

    private var recyclerView: RecyclerView? = null
    private var adapter: OptionsAdapter? = null

    private var callback: ((Int) -> Unit)? = null
    private var options: List<CharSequence> = listOf()

    /**
     * Only the list view is built here; the adapter and layout manager are attached in
     * onActivityCreated, once a context is available.
     */
    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return fragmentUI {
            this@BottomOptionsDialogFragment.recyclerView = recyclerView {
                id = R.id.list
            }.apply {
                layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)
            }
        }.view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // No adapter can be built without a context, so the sheet closes itself.
        val ctx = context ?: return dismissAllowingStateLoss()
        // A recreated sheet has lost its options and callback, so it closes as well.
        if (savedInstanceState != null) return dismissAllowingStateLoss()
        val adapter = OptionsAdapter(ctx, options.mapIndexed { index, charSequence ->
            OptionItem(index, charSequence)
        }.plus(OptionItem(CLOSE_BUTTON_ID, "取消")))
        recyclerView?.let {
            it.layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false)
            it.adapter = adapter
            it.addItemDecoration(ItemSpacingDecoration())
        }
        this@BottomOptionsDialogFragment.adapter = adapter

        // Recolors the sheet container found by design_bottom_sheet; if that view is not found,
        // nothing changes.
        dialog?.let {
            it.window.findViewById<View>(R.id.design_bottom_sheet)
                    ?.setBackgroundColor(ContextCompat.getColor(ctx, R.color.windowBackground))
        }
    }

    private inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // A position of NO_POSITION skips the callback, but the sheet is still dismissed.
            val position = adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                // If no item exists at this position, the method returns without dismissing.
                val item = adapter?.getItem(position) ?: return
                callback?.invoke(item.index)
            }
            dismissAllowingStateLoss()
        }

        /**
         * The row view is itself the button with id text1, so this lookup returns that view.
         */
        val label: TextView = itemView.findViewById(android.R.id.text1)
    }

    private inner class OptionsAdapter(context: Context, list: List<BottomOptionsDialogFragment.OptionItem>)
        : BaseRecyclerAdapter<OptionItem, ItemViewHolder>(context, list) {
        /**
         * Both colors are resolved once per adapter instead of on every bind.
         */
        private val primaryColor: Int = ContextCompat.getColor(context, R.color.textPrimary)

        private val secondaryColor: Int = ContextCompat.getColor(context, R.color.textSecondary)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            return context.UI {
                button {
                    id = android.R.id.text1
                    textColor = primaryColor
                    backgroundResource = R.drawable.selector_list_item_white
                    gravity = Gravity.CENTER
                    minHeight = dip(48)
                    text = ""
                }.layoutParams = RecyclerView.LayoutParams(matchParent, wrapContent)
            }.view.let { ItemViewHolder(it) }
        }

        /**
         * Both branches set the color because a recycled holder keeps whatever color its previous
         * item gave it.
         */
        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            val item = getItem(position) ?: return
            // The trailing cancel entry is drawn in the secondary text color
            if (item.index == CLOSE_BUTTON_ID) {
                holder.label.textColor = secondaryColor
            } else {
                holder.label.textColor = primaryColor
            }
            holder.label.text = item.text
        }
    }

    private class ItemSpacingDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State?) {
            val holder = parent.getChildViewHolder(view)
            if (holder != null) {
                // With three options there are four items: position 3 (close) gets a top offset of
                // cacheSize, position 0 gets pageSize, and positions 1 and 2 get none. With no
                // options, the single item matches the first branch.
                val itemCount = (parent.layoutManager as LinearLayoutManager).itemCount
                if (holder.adapterPosition == itemCount - 1) {
                    outRect.top = UiConfig.cacheSize
                } else if (holder.adapterPosition == 0) {
                    outRect.top = UiConfig.pageSize
                }
            }
        }
    }

    private companion object {
        /**
         * A framework resource id, which is far above any list position, so it never equals an
         * option's index.
         */
        const val CLOSE_BUTTON_ID = android.R.id.closeButton
    }
}
