/*
 * Builds the Epoxy model list for a user profile from the fields set on the controller. The order
 * is a header, an optional pending room, a services section, an optional flows preview and the
 * information block. Nothing is built while user is null.
 */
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
    override fun buildModels() {
        // The header and information models are added on every build that has a user; the other
        // sections depend on their own fields.
        val user = user ?: return
        EpHeaderModel(context, user, presenter)
            .id(R.id.user_header)
            .addTo(this)
        chatingRoom?.let {
            PendingRoomModel(it)
                .id(R.id.room_id).addTo(this)
        }
        talents?.let { talents ->
            if (talents.isNotEmpty()) {
                UserTalentsHintModel(user, "服务")
                    .id(R.id.user_talents_hint).addTo(this)
                for (talent in talents) {
                    TalentItemModel(user, talent)
                        .id(R.id.user_talents, talent.id.hashCode()).addTo(this)
                }
            }
        }
        userFlows?.let {
            UserFlowsModel(user, it)
                .id(R.id.preview)
                .addTo(this)
        }
        EpInformationsModel(user)
            .id(R.id.user_information)
            .addTo(this)
    }
}
