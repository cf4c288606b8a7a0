/*
 * Declares the user info screen's presenter and view pair. The presenter can be started, can
 * toggle loading and can load a user by id. The view is told the user, their posts, their service
 * items and a room for voice effects.
 */
package xy.ixbero.vvlive.android.ui.user.info

import xy.ixbero.android.lifecycle.Startable
import xy.ixbero.android.lifecycle.provider.BaseListListener
import xy.ixbero.vvlive.android.model2.Post
import xy.ixbero.vvlive.android.model2.ServiceItem
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.enums.Room

/**
 * Contract between the user info screen and its presenter.
 */
interface UserInfoContract {

    interface UserInfoPresenter : Startable {

        /**
         * Switches the loading state on or off.
         */
        fun setLoading(loading: Boolean)

        fun loadUserInfo(userId: String)
    }

    interface UserInfoView : BaseListListener<UserInfoPresenter> {

        fun showUser(user: User)

        fun showSkills(posts: List<Post>)

        fun showTalents(talents: List<ServiceItem>)

        fun showVoiceEffect(room: Room)
    }
}
