/*
 * Full-width header row for a talent that fills title, level, service count, rating and price
 * views from the ServiceItem. TitleHolder looks up the five views by id once per holder, and bind
 * rewrites all five on every bind.
 */
package xy.ixbero.vvlive.android.ui.talent.epoxy

import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import butterknife.ButterKnife
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelWithHolder
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.ServiceItem
import xy.ixbero.vvlive.android.ui.UiConfig

class TalentTitleModel(private val talent: ServiceItem) : EpoxyModelWithHolder<TalentTitleModel.TitleHolder>() {

    override fun getDefaultLayout(): Int {
        return R.layout.inc_item_talent_title
    }

    override fun createNewHolder(): TitleHolder {
        return TitleHolder()
    }

    override fun bind(holder: TitleHolder) {
        super.bind(holder)
        holder.title.text = talent.typeName
        holder.level.text = talent.level
        // The text is UiConfig.orderText, then serverCount, then a fixed suffix. A serverCount of
        // 12 puts "12" between the two.
        holder.count.text = UiConfig.orderText + talent.serverCount + "次"
        holder.rating.rating = talent.rating
        holder.price.text = talent.priceWithUnit
    }

    override fun getSpanSize(totalSpanSize: Int, position: Int, itemCount: Int): Int {
        return totalSpanSize
    }

    class TitleHolder : EpoxyHolder() {
        lateinit var title: TextView
        lateinit var level: TextView
        lateinit var count: TextView
        lateinit var rating: RatingBar
        lateinit var price: TextView

        /**
         * ButterKnife.findById casts to the field's type. If a layout id points to a different
         * kind of view, this line throws ClassCastException.
         */
        override fun bindView(itemView: View) {
            title = ButterKnife.findById(itemView, R.id.title)
            level = ButterKnife.findById(itemView, R.id.level)
            count = ButterKnife.findById(itemView, R.id.count)
            rating = ButterKnife.findById(itemView, R.id.rating)
            price = ButterKnife.findById(itemView, R.id.price)
        }
    }
}
