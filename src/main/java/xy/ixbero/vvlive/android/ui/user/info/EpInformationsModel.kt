/*
 * Binds a user's profile fields into one list row for an Epoxy-driven list, using the
 * inc_item_user_info layout. The holder looks up six labelled rows once per view and narrows their
 * labels. bind then fills each row's content from the User, and any field that is null or empty
 * shows UiConfig.separatorText instead. equals lets Epoxy skip rebinding while the same User
 * instance is shown.
 */
package xy.ixbero.vvlive.android.ui.user.info

import android.view.View
import butterknife.ButterKnife
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelWithHolder
import org.jetbrains.anko.singleLine
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.ui.UiConfig
import ixbero.vvlive.android.view.LabelLayout

class EpInformationsModel(private val user: User) : EpoxyModelWithHolder<EpInformationsModel.UserInfoHolder>() {

    override fun getDefaultLayout(): Int {
        return R.layout.inc_item_user_info
    }

    override fun createNewHolder(): UserInfoHolder {
        return UserInfoHolder()
    }

    override fun bind(holder: UserInfoHolder) {
        super.bind(holder)
        // The display name is shown as-is with no fallback, unlike the fields below.
        holder.userIdText.contentView?.text = user.getDisplayName()
        holder.birthday.contentView?.text =
            pickText(
                user.birthday,
                UiConfig.separatorText
            )
        // Each interest is trimmed and joined with the default ", " separator, so [" a", "b "]
        // becomes "a, b". A null list gives null and an empty list gives "", and both fall back to
        // the separator text.
        holder.interest.contentView?.text =
            pickText(
                user.interests?.joinToString { it.trim() },
                UiConfig.separatorText
            )
        holder.tagline.contentView?.text = pickText(user.tagline, UiConfig.separatorText)
        holder.occupation.contentView?.text = pickText(user.occupation, UiConfig.separatorText)
        holder.school.contentView?.text = pickText(user.school, UiConfig.separatorText)
    }

    // Falls back to the placeholder text when the value is missing or empty.
    private fun pickText(value: String?, fallback: String): String {
        // Only null and "" fall back, so a value made of spaces is kept; the !! cannot fail
        // because isNullOrEmpty has already ruled out null.
        return if (value.isNullOrEmpty()) fallback else value!!
    }

    override fun equals(others: Any?): Boolean {
        if (super.equals(others)) {
            val c: Any? = user
            // Models match only when they hold the same User instance by reference, so a newly
            // created User with equal values counts as a change and triggers a rebind.
            return c === (others as EpInformationsModel).user
        }

        return false
    }

    class UserInfoHolder : EpoxyHolder() {
        lateinit var userIdText: LabelLayout
        lateinit var birthday: LabelLayout
        lateinit var interest: LabelLayout
        lateinit var tagline: LabelLayout
        lateinit var occupation: LabelLayout
        lateinit var school: LabelLayout

        override fun bindView(itemView: View) {
            userIdText = ButterKnife.findById(itemView, R.id.user_id)
            birthday = ButterKnife.findById(itemView, R.id.birthday)
            interest = ButterKnife.findById(itemView, R.id.interest)
            tagline = ButterKnife.findById(itemView, R.id.tagline)
            occupation = ButterKnife.findById(itemView, R.id.occupation)
            school = ButterKnife.findById(itemView, R.id.school)

            // Giving every label the same 2-em width lines up the content of all six rows.
            userIdText.applyEms(2)
            birthday.applyEms(2)
            interest.applyEms(2)
            // Interests alone are held to a single line.
            interest.contentView?.singleLine = true
            tagline.applyEms(2)
            occupation.applyEms(2)
            school.applyEms(2)
        }

        /**
         * This is a member extension, so it can be used only inside this holder; a LabelLayout
         * whose labelView is null is left unchanged.
         */
        fun LabelLayout.applyEms(ems: Int) {
            labelView?.setEms(ems)
        }
    }
}
