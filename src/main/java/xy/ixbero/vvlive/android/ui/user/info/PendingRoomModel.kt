/*
 * Shows a tappable row naming the room the user is currently in, with the view built in code
 * through Anko instead of inflated from XML. buildView creates the row, and the holder finds its
 * title by R.id.text and keeps the root view. bind fills the title and makes the whole row
 * clickable. A tap puts the room into ObjectCache under "pendRoom", records "userInfo" as the stat
 * source, and brings MainActivity forward on the live tab, finishing the calling activity.
 */
package xy.ixbero.vvlive.android.ui.user.info

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelWithHolder
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.themedTextView
import org.jetbrains.anko.wrapContent
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.MainActivity
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.enums.Room
import xy.ixbero.vvlive.android.stat.StatFrom
import xy.ixbero.vvlive.android.ui.RoomEnterHelper
import xy.ixbero.vvlive.android.ui.UiConfig

class PendingRoomModel(private val room: Room) : EpoxyModelWithHolder<PendingRoomModel.PendingRoomHolder>(), View.OnClickListener {


    // The view is built in code, so an id serves as the view type.
    override fun getDefaultLayout(): Int {
        return R.id.room_id
    }

    override fun createNewHolder(): PendingRoomHolder {
        return PendingRoomHolder()
    }

    override fun bind(holder: PendingRoomHolder) {
        super.bind(holder)
        holder.title.text = "正在房间「${room.getDisplayName()}」"
        // The model itself is the listener, so onClick reads the room this model was built with.
        holder.itemView.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // A null view ends the click without navigating.
        val c = v?.context ?: return

        val intent = c.intentFor<MainActivity>()
        intent.putExtra("tabIndex", RoomEnterHelper.tabIndexLive)
        // Together with SINGLE_TOP, this reuses a MainActivity already in the back stack and
        // clears the activities above it, instead of stacking a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

        if(c !is Activity) {
            // Starting an activity from a context that is not an Activity requires NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        StatFrom.setFrom("userInfo")
        // The room is cached before startActivity, so it is already stored when MainActivity
        // starts.
        ObjectCache.getInstance().put("pendRoom", room)
        c.startActivity(intent)
        // Only an Activity context is finished; other contexts just launch MainActivity.
        if(c is Activity) c.finish()
    }

    override fun buildView(parent: ViewGroup): View {
        val view = AnkoContext.create(parent.context, parent, false).apply {
            linearLayout {
                backgroundResource = R.drawable.selector_list_item_white
                minimumHeight = dip(55)
                gravity = Gravity.CENTER_VERTICAL
                themedTextView(R.style.Text_Title) {
                    id = R.id.text
                    padding = 0
                    // The text is inset on the left by UiConfig.cacheSize, matching the arrow's
                    // right margin, and its weight of 1 pushes the arrow to the row's right edge.
                    leftPadding = UiConfig.cacheSize
                    minHeight = dip(32)
                    textSize = 15f
                    gravity = Gravity.CENTER_VERTICAL
                    textColorResource = R.color.colorPrimary
                }.lparams(wrapContent, wrapContent) {
                    weight = 1f
                }
                imageView {
                    imageResource = R.mipmap.ic_right_r
                }.lparams(dip(18), dip(18)) {
                    rightMargin = UiConfig.cacheSize
                }
            }
        }.view
        // If the root came back without layout params, RecyclerView params are added. In either
        // case the width is then forced to match the parent.
        if (view.layoutParams == null) {
            view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        view.layoutParams.width = matchParent
        return view
    }

    class PendingRoomHolder() : EpoxyHolder() {
        lateinit var title: TextView
        lateinit var itemView: View

        override fun bindView(itemView: View) {
            this.itemView = itemView
            // This id must match the one given to the text view in buildView.
            title = itemView.findViewById(R.id.text)
        }
    }

}
