/*
 * Shared helpers for list refresh states and for opening a user's live room. The refresh pair
 * shows the spinner, and the error or empty view, only when the list has nothing to show.
 * enterRoom asks the API for the room's chat info. It opens MainActivity on its live tab when the
 * room is open, and otherwise shows a message and falls back to the user's profile page.
 */
package xy.ixbero.vvlive.android.ui

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.intentFor
import xy.ixbero.android.base.adapter.BaseRecyclerAdapter
import xy.ixbero.android.base.app.LifecycleActivity
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.MainActivity
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ErrorMessages
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.user.info.UserInfoActivity
import xy.ixbero.vvlive.android.view.loadingstate.SwipeRefreshLoadingStateLayout

object RoomEnterHelper {

    /**
     * Tab positions in MainActivity; enterRoom passes tabIndexLive as the tabIndex extra.
     */
    val tabIndexHome = 0

    val tabIndexLive = 1

    val tabIndexFollow = 2

    val tabIndexMine = 3

    fun startRefresh(loadState: SwipeRefreshLoadingStateLayout, adapter: BaseRecyclerAdapter<*, *>?) {
        // A list that already has items refreshes without the spinner.
        if (adapter == null || adapter.isEmpty) {
            loadState.setRefreshing(true)
        }
    }

    fun finishRefresh(loadState: SwipeRefreshLoadingStateLayout, error: Boolean, adapter: BaseRecyclerAdapter<*, *>?) {
        loadState.setRefreshing(false)
        // A non-empty list keeps its content even on error. A null adapter with no error shows
        // neither view.
        if (adapter == null || adapter.isEmpty) {
            if (error) {
                loadState.showErrorView()
            } else if (adapter != null && adapter.isEmpty) {
                loadState.showEmptyView()
            }
        }
    }

    fun enterRoom(context: Activity?, user: User?) {
        if (user == null || context == null) return
        if (user.hasRoomId) {
            // When the context is a LifecycleActivity, the request is composed with that activity's
            // consumer.
            val request = AppComponentHolder.appc.getApi().getChatroomInfo( user.roomId )
            (if ( context  is LifecycleActivity) request.compose( context . createConsumer() ) else request)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(onError = {
                        val failure: Throwable = if (it is ApiException) {
                            it
                        } else if (it is Exception) {
                            // A plain exception becomes an ApiException when
                            // ApiError.fromException returns an error for it; otherwise the
                            // original is kept.
                            ApiError.fromException(it)?.let { error ->
                                ApiException(error, it)
                            }?:it
                        } else {
                            it
                        }
                        if (failure is ApiException) {
                            // Each branch shows a "failed to enter room" toast with the detail
                            // that error type carries. After any of them, the user's profile
                            // opens.
                            val errorCode = failure.error.errcode
                            Toast.makeText( context , "进入房间失败 (" + ErrorMessages.getRoomMessage(errorCode) + ")", Toast.LENGTH_SHORT).show()
                        } else if (failure is retrofit2.HttpException) {
                            Toast.makeText( context , "进入房间失败 - " + failure.message() + " " + failure.code(), Toast.LENGTH_SHORT).show()
                        } else if (failure is xy.ixbero.vvlive.android.util.ErrorCodeException) {
                            Toast.makeText( context , "进入房间失败 - " + failure.userMessage, Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText( context , "进入房间失败", Toast.LENGTH_SHORT).show()
                        }
                        UserInfoActivity.start( context , user)
                    }, onNext = {
                        if (it.status != 0) {
                            // A non-zero status is treated as an open room. The room info is
                            // stored in ObjectCache under pendRoom before launch. CLEAR_TOP with
                            // SINGLE_TOP brings an existing MainActivity forward instead of
                            // stacking a new one.
                            val intent = context.intentFor<MainActivity>()
                            intent.putExtra("tabIndex", tabIndexLive)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            if (context !is Activity) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                               ObjectCache.getInstance().put("pendRoom", it)
                            context . startActivity(intent)
                            // Returning here skips the "room closed" message and profile fallback
                            // below, which run only for status 0.
                            return@subscribeBy
                        }
                        if (context is LifecycleActivity) context.tip("房间已关闭") else Toast.makeText( context , "房间已关闭", Toast.LENGTH_SHORT).show()
                     UserInfoActivity.start( context , user)
                    })
        } else {
            // A user without a room goes straight to their profile.
            UserInfoActivity.start( context , user)
        }
    }

}
