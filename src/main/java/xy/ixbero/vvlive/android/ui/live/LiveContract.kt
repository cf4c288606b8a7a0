/*
 * Defines the view and presenter pair for a live call. The view shows the user, the room state,
 * the session close, the order result and errors. The presenter drives entering and leaving the
 * call, the media switches, beauty and order requests.
 */
package xy.ixbero.vvlive.android.ui.live

import com.tencent.ilivesdk.ILiveSDK
import xy.ixbero.android.lifecycle.Startable
import xy.ixbero.android.lifecycle.provider.BaseListListener
import xy.ixbero.vvlive.android.message.Role
import xy.ixbero.vvlive.android.model2.ServiceOrder
import xy.ixbero.vvlive.android.model2.User

interface LiveContract {
    interface LiveView : BaseListListener<LivePresenter> {
        fun showUser(user: User)
        fun getTargetId(): String?
        //修改当前直播状态, 播放/视频
        fun setRoomState(state: Int)
        fun onSessionClosed()

        fun showOrderResult(order: ServiceOrder)

        //服务异常
        fun showError(error: Throwable?, info: String)
    }

    interface LivePresenter : Startable {
        fun enterCall()
        fun exitCall()

        fun getCmdState(): Int
        fun setSpeakerOn(on: Boolean)

        fun setAudioEnabled(enable: Boolean)
        fun setVideoEnabled(enable: Boolean)
        fun setBeauty(level:Int) {
            val sdk = ILiveSDK.getInstance()
            // The level scales linearly by 9/100 in float math, so 50 becomes 4.5f and 100 becomes
            // 9.0f.
            sdk.avVideoCtrl.inputBeautyParam(level * 9.0f / 100)
        }

        fun startCall(userId: String, role: Role)

        fun requestOrder()

    }
}
