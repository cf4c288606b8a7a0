/*
 * Shows a filter overlay. initData walks the inflated layout, giving each CheckedTextView a
 * TYPE_FLAG category id and wiring close handlers, while tags loaded through FlowState become
 * pooled views with TAG_FLAG ids. A click checks the chosen view, reports the type or tag to the
 * listener found in onAttach, and removes the fragment. Tags that arrive while the fragment is not
 * added are drawn in onResume.
 */
package xy.ixbero.vvlive.android.ui.flow

import android.content.Context
import android.os.Bundle
import android.support.v4.util.Pools
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.TextView
import com.google.android.flexbox.FlexboxLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.checkedTextView
import org.jetbrains.anko.forEachChild
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.Tag

class FlowFilterFragment : LazyFragment(), View.OnClickListener {

    interface OnFilterSelectedListener {
        fun onTypeSelected(type: String, tagName: String)
        fun onTagSelected(type: String?, tagName: String?)
    }

    private lateinit var tagContainer: FlexboxLayout
    private val categoryMap by lazy(TypeTagMap)

    private var tagViews = ArrayList<CheckedTextView>(9)
    /**
     * Index into categoryMap for the next category view: the n-th CheckedTextView found
     * depth-first gets the n-th key, so the first one gets TYPE_FLAG or 0x01 ("hot").
     */
    private var keyIndex = 0

    private val closeListener = View.OnClickListener { dismiss() }

    override fun getLayoutId() = R.layout.layout_flow_filter

    override fun initData() {
        val v = rootView ?: return
        collectTagViews(v)

        tagContainer = v.findViewById(R.id.tags)
        if (v is ViewGroup) {
            v.forEachChild {
                // Every direct child except the one tagged "content" closes the filter when
                // tapped, so a tap outside the content dismisses it.
                if (it.tag != "content") {
                    it.setOnClickListener(closeListener)
                }
                it.visibility = View.VISIBLE
            }
        }
    }

    private val tagViewPool = TagViewPool()

    private fun collectTagViews(v: View?) {
        when (v) {
            is CheckedTextView -> {
                v.setCheckMarkDrawable(null)
                v.setOnClickListener(this)
                v.id = categoryMap.keyAt(keyIndex)
                tagViews.add(v)
                keyIndex++
            }
            is ViewGroup -> {
                v.forEachChild { collectTagViews(it) }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        loadFlowTags()
    }

    override fun onResume() {
        super.onResume()
        pendingTags?.let(::renderTags)
    }

    override fun onClick(v: View?) {
        if (v == null) return
        val id = v.id
        // Type ids are tested first, and the two flags exclude each other: 0x7F400003 and
        // TYPE_FLAG gives 0x7F000000, not TYPE_FLAG.
        if (isTypeFlagSet(id)) {
            val type = categoryMap.get(id) ?: return
            tagViews.forEach {
                it.isChecked = it.id == id
            }
            val title = (v as? TextView)?.text?.toString() ?: ""
            listener?.onTypeSelected(type, title)
        } else if (isTagFlagSet(id)) {
            val tagId = extractTagId(id)
            // Tapping the tag that is already checked unchecks it and reports (null, null), which
            // clears the tag filter; otherwise only the tapped tag stays checked.
            if (v is CheckedTextView && v.isChecked) {
                v.isChecked = false
                listener?.onTagSelected(null, null)
            } else {
                tagContainer.forEachChild {
                    if (it is CheckedTextView)
                        it.isChecked = it.id == id
                }
                currentTags?.let { tags ->
                    val tag = tags[tagId]
                    listener?.onTagSelected(tag.tag, (v as? TextView)?.text?.toString() ?: "")
                }
            }
        }
        dismiss()
    }

    /**
     * Looks up the key for the type name and clicks that category view, so onClick also notifies
     * the listener and dismisses; "follow" maps to TYPE_FLAG or 0x03. When no index is found
     * nothing happens.
     */
    fun selectType(type: String) {
        val index = categoryMap.indexOfValue(type)
        if (index != -1) {
            val key = categoryMap.keyAt(index)
            tagViews.firstOrNull { it.id == key }?.performClick()
        }
    }

    /**
     * Guards against removing the fragment twice when several clicks arrive; onAttach resets it so
     * a re-added fragment can close again.
     */
    private var dismissed: Boolean = false

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        dismissed = false
        listener = parentFragment as? OnFilterSelectedListener ?: context as? OnFilterSelectedListener
    }

    fun dismiss() {
        if (dismissed)
            return
        dismissed = true

        val fragmentManager = fragmentManager ?: return
        val transaction = fragmentManager.beginTransaction() ?: return
        transaction.remove(this)
        // Allowing state loss lets the filter close even after the host has saved its state, where
        // a plain commit would throw.
        transaction.commitAllowingStateLoss()
    }

    private var listener: OnFilterSelectedListener? = null

    fun loadFlowTags() {
        val observable = FlowState.loadFlowTags()
            .observeOn(AndroidSchedulers.mainThread())

        // Results are drawn at once when the fragment is added; otherwise they wait in pendingTags
        // for onResume.
        observable.subscribeBy(
            onNext = {
                if (isAdded)
                    renderTags(it)
                else setPendingTags(it)
            }
        )
    }

    fun setPendingTags(tags: List<Tag>?) {
        pendingTags = tags
    }

    private var currentTags: List<Tag>? = null
    private var pendingTags: List<Tag>? = null

    private fun renderTags(tags: List<Tag>?) {
        // A list identical to the one on screen is skipped, so pendingTags, which is never
        // cleared, is not redrawn on every resume.
        if (currentTags === tags)
            return

        if (tags == null) {
            clearTags()
            return
        }
        clearTags()
        for ((i, tag) in tags.withIndex()) {
            val tv = tagViewPool.acquire()
            // The list index sits in the low bits, so index 3 becomes 0x7F400003 and onClick finds
            // the Tag again through extractTagId.
            tv.id = i or TAG_FLAG
            tv.text = tag.tag
            tagContainer.addView(tv)
            tv.setOnClickListener(this)
        }
        currentTags = tags
    }

    private fun clearTags() {
        tagContainer.forEachChild {
            // Each tag view goes back to the pool with its id reset and its listener removed
            // before all children are detached.
            if (it is CheckedTextView) {
                it.id = -1
                it.setOnClickListener(null)
                tagViewPool.release(it)
            }
        }
        tagContainer.removeAllViews()
    }

    private inner class TagViewPool : Pools.SimplePool<CheckedTextView>(64) {
        override fun acquire(): CheckedTextView {
            var view = super.acquire()
            if (view == null) {
                // An empty pool builds a new view styled Text_Filter against tagContainer without
                // attaching it; this needs the fragment to have a context.
                view = AnkoContext.create(context!!, tagContainer, false).apply {
                    checkedTextView(R.style.Text_Filter)
                }.view as CheckedTextView
            }
            return view
        }
    }

    /**
     * Used as the lazy initializer, so the four categories are built on first access of
     * categoryMap.
     */
    private object TypeTagMap : Function0<SparseArray<String>> {
        override fun invoke(): SparseArray<String> = SparseArray<String>(5).apply {
            put(TYPE_FLAG or 0x01, "hot")
            put(TYPE_FLAG or 0x02, "new")
            put(TYPE_FLAG or 0x03, "follow")
            put(TYPE_FLAG or 0x04, "mine")
        }
    }

    companion object {
        // Marker bits of category view ids and tag view ids
        val TYPE_FLAG = 0x7F200000
        val TAG_FLAG = 0x7F400000

        fun isTypeFlagSet(value: Int) = value and TYPE_FLAG == TYPE_FLAG
        fun isTagFlagSet(value: Int) = value and TAG_FLAG == TAG_FLAG
        fun extractTagId(value: Int) = value and 0xFFFF
    }
}
