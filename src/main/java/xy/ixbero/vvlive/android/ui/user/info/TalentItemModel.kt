/*
 * Builds one Epoxy row for a user's service item, showing cover, name, level, price, voice length
 * and order count. bind keeps the holder so that onClick can reach its animation view. The row and
 * its play view share one listener. A tap on the play view plays the item's voice clip. Any other
 * tap caches the item under "talent" and opens TalentActivity.
 */
package xy.ixbero.vvlive.android.ui.user.info

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import butterknife.ButterKnife
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.airbnb.lottie.LottieAnimationView
import com.base.ui.util.DensityUtil
import org.jetbrains.anko.intentFor
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.ServiceItem
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.stat.StatTracker
import xy.ixbero.vvlive.android.ui.UiConfig
import xy.ixbero.vvlive.android.ui.AudioEffectPlayer
import xy.ixbero.vvlive.android.ui.talent.TalentActivity
import kotlin.math.roundToInt

internal class TalentItemModel(private val user: User, private val talent: ServiceItem) : EpoxyModelWithHolder<TalentItemModel.TalentItemHolder>(), View.OnClickListener {

    /**
     * 72dp converted to pixels. It is passed to applySizeConstraint together with coverWidth.
     */
    private val iconSize = DensityUtil.dp(72)

    /**
     * 48% of the device width, rounded. For example, 1080px gives 518.4, which rounds to 518.
     */
    private val coverWidth = (UiConfig.deviceWidth * 0.48f).roundToInt()

    /**
     * The most recently bound holder. It is null before the first bind, so the play animation then
     * gets a null view.
     */
    private var holder: TalentItemHolder? = null

    /**
     * Created on the first play tap only. After that, each model keeps a single player.
     */
    private val voiceEffect by lazy {
        AudioEffectPlayer()
    }

    class TalentItemHolder : EpoxyHolder() {

        lateinit var itemView: View

        lateinit var icon: ImageView

        lateinit var nameView: TextView

        lateinit var levelView: TextView

        lateinit var playView: View

        lateinit var timeView: TextView

        lateinit var priceView: TextView

        lateinit var countView: TextView

        lateinit var voicePlayView: LottieAnimationView

        override fun bindView(itemView: View) {
            this.itemView = itemView
            icon = ButterKnife.findById(itemView, R.id.icon)
            nameView = ButterKnife.findById(itemView, R.id.name)
            levelView = ButterKnife.findById(itemView, R.id.level)
            playView = ButterKnife.findById(itemView, R.id.play)
            timeView = ButterKnife.findById(itemView, R.id.time)
            priceView = ButterKnife.findById(itemView, R.id.price)
            countView = ButterKnife.findById(itemView, R.id.server_count)
            voicePlayView = ButterKnife.findById(itemView, R.id.voice_play)
        }
    }

    override fun bind(holder: TalentItemHolder) = bindHolder(holder)

    private fun bindHolder(holder: TalentItemHolder) {
        super.bind(holder)
        this.holder = holder
        val imageLoader = AppComponentHolder.appc.getGlideRequests()
        // A null or empty cover URL skips loading, so the icon keeps whatever this code last put
        // into it.
        talent.coverUrl?.takeIf { it.isNotEmpty() }?.also { url ->
            val request = imageLoader.load(url)
                    .placeholder(R.drawable.ic_default_pic)
                    .error(R.drawable.ic_default_pic)
                    .centerCrop()
            request.into(holder.icon)
        }
        holder.nameView.text = talent.typeName
        holder.levelView.text = talent.level
        holder.priceView.text = talent.priceWithUnit
        talent.voice?.also {
            // Shows the seconds followed by a double quote. For example, 15 becomes 15".
            holder.timeView.text = "${it.lengthInSeconds}\""
            // Sizes the play view from the cover width, icon size and clip length. If voice is
            // null at this point, the length falls back to 0.
            AudioEffectPlayer.applySizeConstraint(coverWidth, iconSize, talent.voice?.length
                    ?: 0, holder.playView)
        }
        // The order count is prefixed with UiConfig.orderText and a space.
        holder.countView.text = "${UiConfig.orderText} ${talent.serverCount}"
        holder.itemView.setOnClickListener(this)
        // Both clicks reach onClick, which tells them apart by view id.
        holder.playView.setOnClickListener(this)
    }

    override fun createNewHolder() = createHolder()

    protected open fun createHolder(): TalentItemHolder {
        return TalentItemHolder()
    }

    override fun getDefaultLayout(): Int {
        return R.layout.inc_item_user_talent
    }

    override fun onClick(v: View) {
        // Any clicked view other than the one with id play falls through to opening the detail
        // screen.
        if (v.id == R.id.play) {
            talent.voice?.also { voice ->
                voiceEffect.load(voice.url, holder?.voicePlayView).play()
            }
        } else {
            StatTracker.trackOpenServiceDetail("userinfo", talent.id)
            // The item is stored before the activity starts.
            ObjectCache.getInstance().put("talent", talent)
            v.context.startActivity(v.context.intentFor<TalentActivity>())
        }
    }
}
