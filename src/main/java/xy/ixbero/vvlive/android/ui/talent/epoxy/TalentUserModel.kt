/*
 * Renders one user row in an Epoxy list. bind loads the avatar and fills the nickname, badges and
 * tagline into a TalentUserHolder, then sets the model as the row's click listener. A click
 * records a stat under the source label and opens that user's info screen. bindView runs the same
 * binding on a plain view without an Epoxy adapter.
 */
package xy.ixbero.vvlive.android.ui.talent.epoxy

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import butterknife.ButterKnife
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.base.ui.util.DensityUtil
import xy.ixbero.android.glide.ImageLoader
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.stat.StatTracker
import xy.ixbero.vvlive.android.ui.user.info.UserInfoActivity
import ixbero.vvlive.android.view.UserBadgesView

class TalentUserModel(private val user: User) : EpoxyModelWithHolder<TalentUserModel.TalentUserHolder>(), View.OnClickListener {

    private val imageLoader: ImageLoader

    /**
     * Stat label used on click; a null or empty value falls back to "servicelist".
     */
    private var source: String? = null

    init {
        imageLoader = AppComponentHolder.appc.getGlideRequests()
    }

    fun setSource(source: String?) {
        this.source = source
    }

    override fun getDefaultLayout(): Int {
        return R.layout.inc_item_talent_user
    }

    // Each item fills the whole row.
    override fun getSpanSize(totalSpanCount: Int, position: Int, itemCount: Int): Int {
        return totalSpanCount
    }

    override fun createNewHolder(): TalentUserHolder {
        return TalentUserHolder()
    }

    override fun bind(holder: TalentUserHolder) {
        super.bind(holder)
        // The avatar is center-cropped and resized to 48dp square, and the default avatar shows
        // while loading and on failure.
        imageLoader.load(user.getHeadImageUrl()).centerCrop()
                .placeholder(R.drawable.ic_default_avatar)
                .error(R.drawable.ic_default_avatar)
                .override(DensityUtil.dp(48), DensityUtil.dp(48)).into(holder.avatar)
        holder.name.text = user.nickname
        holder.badgesView.bindUser(user)
        // A null or empty tagline shows "~~~" instead.
        holder.solgan.text = if (user.tagline.isNullOrEmpty()) "~~~" else user.tagline

        holder.root.setOnClickListener(this)
    }

    /**
     * Beyond the base check, the models are equal only when both hold the very same User instance,
     * so an equal but different User object counts as a change.
     */
    override fun equals(other: Any?): Boolean {
        return super.equals(other) && other is TalentUserModel && user === other.user
    }

    override fun onClick(v: View) {
        if (source.isNullOrEmpty()) {
            StatTracker.trackOpenUserInfo("servicelist", user.id)
        } else {
            // toString() gives a non-null String here because the mutable property is not
            // smart-cast after the check.
            StatTracker.trackOpenUserInfo(source.toString(), user.id)
        }
        UserInfoActivity.start(v.context, user)
    }

    fun bindView(view: View) {
        // A new holder is made on every call, so its fields point only at this view.
        val holder = createNewHolder()
        holder.bindView(view)
        bind(holder)
    }


    class TalentUserHolder : EpoxyHolder() {

        lateinit var root: View
        lateinit var avatar: ImageView
        lateinit var name: TextView
        lateinit var badgesView: UserBadgesView
        lateinit var solgan: TextView

        public override fun bindView(view: View) {
            this.root = view
            this.avatar = ButterKnife.findById(view, R.id.avatar)
            this.name = ButterKnife.findById(view, R.id.name)
            this.badgesView = view.findViewById(R.id.user_badges)
            this.solgan = ButterKnife.findById(view, R.id.talent_slogan)
        }
    }
}
