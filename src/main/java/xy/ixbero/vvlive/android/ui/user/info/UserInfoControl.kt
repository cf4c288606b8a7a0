package xy.ixbero.vvlive.android.ui.user.info

import android.content.Context
import com.airbnb.epoxy.EpoxyController
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.enums.Room
import xy.ixbero.vvlive.android.model2.Post
import xy.ixbero.vvlive.android.model2.ServiceItem
import xy.ixbero.vvlive.android.model2.User

class UserInfoControl(val context: Context) : EpoxyController() {
    var user: User? = null
    var chatingRoom: Room? = null
    var talents: List<ServiceItem>? = null
    var userFlows: List<Post>? = null
    var presenter: UserInfoContract.UserInfoPresenter? = null
    /**
     * Nothing is built until user is set. The order fixes screen order: header, pending room,
     * talents, posts, info.
     */
    override fun buildModels() {
        val user = user ?: return
        UserHeaderEpoxyModel(context, user, presenter)
            .a(R.id.user_header)
            .a(this)
        chatingRoom?.let {
            PendingRoomModel(it)
                .a(R.id.room_id).a(this)
        }
        // The hint shows only when there is at least one talent. Each row is keyed by its talent
        // id, so rows keep stable ids across rebuilds.
        talents?.let { talents ->
            if (talents.isNotEmpty()) {
                UserTalentsHintModel(user, "服务")
                    .a(R.id.user_talents_hint).a(this)
                for (talent in talents) {
                    TalentItemModel(user, talent)
                        .a(R.id.user_talents, talent.id.hashCode()).a(this)
                }
            }
        }
        userFlows?.let {
            UserFlowsModel(user, it)
                .a(R.id.preview)
                .a(this)
        }
        UserInfoModel(user)
            .a(R.id.user_information)
            .a(this)
    }
}
