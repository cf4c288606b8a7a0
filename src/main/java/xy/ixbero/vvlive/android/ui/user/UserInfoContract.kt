/*
 * Defines the view and presenter pair for editing a profile: the view, a list listener bound to
 * the presenter, exposes an editable UserInfoState and refreshes, while the startable presenter
 * submits.
 */
package xy.ixbero.vvlive.android.ui.user

import xy.ixbero.android.lifecycle.Startable
import xy.ixbero.android.lifecycle.provider.BaseListListener
import xy.ixbero.vvlive.android.model2.Attachment

interface UserInfoContract {

    interface UserInfoView : BaseListListener<UserInfoPresenterContract> {
        fun refreshUserInfo()
        val state: UserInfoState
    }

    interface UserInfoPresenterContract : Startable {
        fun submit()
    }

    class UserInfoState {
        var nickname = ""
        var signature = ""
        var avatar: Attachment? = null
        var background: Attachment? = null
    }
}
