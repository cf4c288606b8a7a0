/*
 * Builds an Epoxy header row that shows a single line of title text. The view is built in code
 * with Anko rather than inflated. Its root TextView becomes the holder's titleView, and bind
 * copies the model's text into it.
 */
package xy.ixbero.vvlive.android.ui.user.info

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.base.ui.util.DensityUtil
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalPadding
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.ui.UiConfig

internal class UserTalentsHintModel(private val user: User, private val text: CharSequence) : EpoxyModelWithHolder<UserTalentsHintModel.UserTalentsHintHolder>() {

    override fun bind(holder: UserTalentsHintHolder) = bindHolder(holder)

    private fun bindHolder(holder: UserTalentsHintHolder) {
        super.bind(holder)
        // The text is set on every bind, which replaces any text left over from a recycled view.
        holder.titleView.text = text
    }

    override fun buildView(parent: ViewGroup): View {
        val ankoContext = AnkoContext.create(parent.context, parent, false)
        with(ankoContext) {
            // Title style, UiConfig.cacheSize padding on all four sides, at least 32dp tall, white
            // background, text centred vertically.
            textView(R.style.Text_Title) {
                id = R.id.text
                horizontalPadding = UiConfig.cacheSize
                verticalPadding = UiConfig.cacheSize
                minHeight = DensityUtil.dp(32)
                backgroundColor = Color.WHITE
                gravity = Gravity.CENTER_VERTICAL
            }
        }
        // The view lives in a RecyclerView, so it needs RecyclerView layout params
        return ankoContext.view.apply {
            // The view is built without a parent attachment, so its params may be null. In that
            // case, params for match_parent width (-1) and wrap_content height (-2) are created.
            if (layoutParams == null) {
                layoutParams = RecyclerView.LayoutParams(-1, -2)
            }
            // Width is forced to match the parent even when the params already existed.
            layoutParams.width = matchParent
        }
    }

    class UserTalentsHintHolder : EpoxyHolder() {

        lateinit var titleView: TextView

        override fun bindView(itemView: View) {
            // The root built in buildView() is the TextView itself, so the item view is cast directly.
            titleView = itemView as TextView
        }
    }

    override fun getDefaultLayout(): Int {
        return R.id.user_talents_hint
    }

    override fun createNewHolder() = createHolder()

    /**
     * A fresh holder is made per view, and Epoxy fills titleView through bindView.
     */
    protected fun createHolder() = UserTalentsHintHolder()
}
