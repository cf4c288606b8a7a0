/*
 * Full-width Epoxy row that shows the talent's introduction in a single TextView. The TextView is
 * built in code, padded equally on all four sides, and cast directly by TalentDescHolder.
 */
package xy.ixbero.vvlive.android.ui.talent.epoxy

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelWithHolder
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.ServiceItem
import xy.ixbero.vvlive.android.ui.UiConfig

class TalentDescModel(private val talent: ServiceItem) : EpoxyModelWithHolder<TalentDescModel.TalentDescHolder>() {

    override fun bind(holder: TalentDescHolder) {
        super.bind(holder)
        // The text is written again on every bind, so a recycled view never keeps another talent's
        // introduction.
        holder.desc.text = talent.introduction
    }

    /** The view is built in buildView; Epoxy then takes the view type from the model class. */
    override fun getDefaultLayout(): Int = 0

    override fun buildView(parent: ViewGroup): View {
        // The view is created without the parent, so it gets no layout params from it.
        // TalentCommentsModel passes its parent instead.
        return AnkoContext.create(parent.context).apply {
            textView(theme = R.style.Text_Item) {
                id = R.id.text
                // The same UiConfig.cacheSize value pads every side.
                topPadding = UiConfig.cacheSize
                rightPadding = UiConfig.cacheSize
                bottomPadding = UiConfig.cacheSize
                leftPadding = UiConfig.cacheSize
            }
        }.view
    }

    override fun createNewHolder(): TalentDescHolder {
        return TalentDescHolder()
    }

    override fun getSpanSize(totalSpanSize: Int, position: Int, itemCount: Int): Int {
        return totalSpanSize
    }

    class TalentDescHolder : EpoxyHolder() {
        lateinit var desc: TextView

        override fun bindView(view: View) {
            // This cast works only because buildView returns a bare TextView. Wrapping that view
            // in a container would make this line throw ClassCastException.
            desc = view as TextView
        }
    }
}
