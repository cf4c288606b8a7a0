/*
 * Shows a user's posts as one list row and opens the full post list when tapped. When the only
 * post has no images, a text panel is inflated from a ViewStub in place of the grid. Otherwise a
 * four-column NineCellLayout shows each post's first image preview. Every click path (the row, a
 * grid cell or the text panel) ends in onClick, which stores the user in ObjectCache under "user"
 * and starts UserFlowingActivity.
 */
package xy.ixbero.vvlive.android.ui.user.info

import android.view.View
import android.view.ViewStub
import android.widget.TextView
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelWithHolder
import org.jetbrains.anko.intentFor
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.Post
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.ui.flow.NineCellLayout
import xy.ixbero.vvlive.android.ui.flow.UserFlowingActivity

class UserFlowsModel(private val user: User, private val flows: List<Post>) :
    EpoxyModelWithHolder<UserFlowsModel.UserFlowsHolder>(),
    View.OnClickListener, NineCellLayout.OnItemClickListener {
    // First image preview of each flow, built once on first bind.
    private var captions: List<String>? = null

    override fun getDefaultLayout(): Int {
        return R.layout.inc_item_user_flows
    }

    override fun createNewHolder(): UserFlowsHolder {
        return UserFlowsHolder()
    }

    override fun bind(holder: UserFlowsHolder) {
        super.bind(holder)
        if (captions == null) {
            // Posts without images map to "", so captions stays index-aligned with flows: image
            // counts of 2, 0 and 1 give [first preview, "", first preview]. The !! relies on
            // images being non-null whenever imageCount is positive.
            captions = flows.map { f -> if (f.imageCount > 0) f.images!![0].displayPreview else "" }
        }

        // Only a single text-only post takes the text panel; two text-only posts still go to the
        // grid with two empty captions.
        if (flows.size == 1 && flows[0].imageCount == 0) {
            val f = flows[0]
            holder.cell.visibility = View.GONE
            // Making the stub visible inflates it the first time; after that it shows the already
            // inflated panel.
            holder.stub.visibility = View.VISIBLE
            holder.inflateTextPanel()
            holder.textPanel.setOnClickListener(this)
            holder.text.text = if (f.text.isNullOrEmpty()) "[点击查看动态]" else f.text
            holder.date.text = f.pubTime
        } else {
            holder.cell.visibility = View.VISIBLE
            // Setting GONE on a stub that was never inflated inflates nothing, and on an inflated
            // one it hides the panel, so a recycled holder can switch between both forms.
            holder.stub.visibility = View.GONE
            holder.cell.setImages(captions)
            holder.cell.setOnClickListener(this)
            holder.cell.onItemClickListener = this
        }
    }

    class UserFlowsHolder : EpoxyHolder() {
        lateinit var cell: NineCellLayout
        lateinit var stub: ViewStub
        lateinit var textPanel: View
        lateinit var text: TextView
        lateinit var date: TextView

        private lateinit var itemView: View
        private var panelInflated = false


        override fun bindView(itemView: View) {
            this.itemView = itemView

            cell = itemView.findViewById(R.id.previews)
            cell.columnCount = 4
            cell.resetCellSize()
            stub = itemView.findViewById(R.id.text_stub)
        }

        fun inflateTextPanel() {
            // The flag keeps the lookups to once per holder. The views are found through itemView
            // because the stub has been replaced in the hierarchy by its inflated layout.
            if (!panelInflated) {
                panelInflated = true
                val f = itemView
                stub.visibility = View.VISIBLE
                textPanel = f.findViewById(R.id.text_panel)
                text = f.findViewById(R.id.text)
                date = f.findViewById(R.id.date)
            }
        }
    }

    override fun onItemClick(view: View, position: Int) {
        // The position is ignored, so every cell opens the same screen as the row.
        onClick(view)
    }

    override fun onClick(v: View?) {
        val c = v?.context ?: return

        ObjectCache.getInstance().put("user", user)
        c.startActivity(
            c.intentFor<UserFlowingActivity>()
        )
    }
}
