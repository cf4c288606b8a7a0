/*
 * Binds one mic slot to a SeatView and keeps its avatar, name, mask, face animation and speaking
 * indicator in step with the seat's user, state, role and voice status. setUser is the main entry
 * point. It moves state to FILLED, FREE or BEAN, recomputes voiceStatus from the mic's mute flag,
 * writes the user back to the mic and notifies the listener. The state and voiceStatus setters
 * update the view directly. startSpeaking shows the speaking indicator for a 2-second window that
 * restarts on each call.
 */
package xy.ixbero.vvlive.android.enums

import android.graphics.drawable.Drawable
import android.support.rastermill.FrameSequenceDrawable
import android.view.View
import xy.ixbero.android.util.Logger
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.face.cache.WebpAnimDrawable
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.view.chat.SeatView

class Seat(val view: SeatView) {
    var mic: Mic? = null
    private var user: User? = null
    private var label: String? = null
    private var listener: SeatListener? = null

    fun getId(): String {
        var id = ""
        if (mic != null) {
            id = mic!!.id
        }
        return id
    }

    /**
     * Zero means no mask; setUser loads and shows the mask only when this is non-zero.
     */
    private var headerMaskResId: Int = 0

    private var closeIconRes = R.mipmap.ic_seat_close
    private var addIconRes: Int = R.mipmap.ic_seat_add

    /**
     * Every assignment runs the view update, even when the value is unchanged. FILLED changes
     * nothing here because setUser loads the avatar itself.
     */
    var state = SeatState.FREE
        set(value) {
            field = value
            when (value) {
                SeatState.BEAN -> {
                    if (Logger.isLogEnabled()) {
                        Logger.getDefault().debug("seat img to close")
                    }
                    view.avatar.setImageResource(closeIconRes)
                    view.headerMask.visibility = View.GONE

                }
                SeatState.FREE -> {
                    if (Logger.isLogEnabled()) {
                        Logger.getDefault().debug("seat img to free")
                    }

                    // A free BOSS seat is left blank instead of showing the add icon, which
                    // matches setRole.
                    if (role != SeatRole.BOSS) {
                        view.avatar.setImageResource(addIconRes)
                    } else {
                        view.avatar.setImageDrawable(null)
                    }
                    view.headerMask.visibility = View.GONE

                }
                else -> {
                }
            }
        }
    private var role = SeatRole.COMMON
    var voiceStatus = VoiceStatus.NONE
        set(v) {
            field = v
            when (field) {
                VoiceStatus.MUTE -> {
                    // The MUTE branch reads state, so state must be set before voiceStatus. A
                    // muted seat stops the indicator unless the seat is BEAN, which resets it.
                    if (state != SeatState.BEAN) {
                        view.stopLoading()
                    } else {
                        view.resetLoading()
                    }
                }
                VoiceStatus.SPEAKING -> {
                    view.startLoading()
                }
                else -> {
                    view.resetLoading()
                }
            }
        }

    fun setAddIconRes(seatAddRes: Int) {
        this.addIconRes = seatAddRes
    }

    /**
     * Does nothing when the role is unchanged. BOSS clears the avatar and blanks it if the seat is
     * free. HOST hides the name. COMMON leaves the view untouched.
     */
    fun setRole(value: SeatRole) {
        if (role == value) {
            return
        }
        role = value
        when (role) {
            SeatRole.BOSS -> {
                view.clearAvatar()
                if (state == SeatState.FREE) {
                    view.avatar.setImageDrawable(null)
                }

            }
            SeatRole.HOST -> {
                view.name.visibility = View.GONE

            }
            else -> {
            }
        }
    }


    fun isUnmuted(): Boolean {
        return mic?.isUnmuted() ?: false
    }

    fun getUser(): User? {
        return this.user
    }

    /**
     * The avatar, name and mask are redrawn only when the user differs from the current one. The
     * voice refresh, the write-back to mic and the listener call run on every call, repeated ones
     * included.
     */
    fun setUser(u: User?) {
        if (this.user != u) {
            this.user = u
            if (u != null) {
                state = SeatState.FILLED
                // With label A and nickname B, the name shows "A: B".
                view.name.text = if (label.isNullOrEmpty()) u.nickname else "${label}: ${u.nickname}"
                val imageSize = view.avatarImageSize

                AppComponentHolder.appc.getGlideRequests()
                        .load(u.headImage?.url)
                        .override(imageSize)
                        .placeholder(R.drawable.ic_default_avatar)
                        .circleCrop()
                        .into(view.avatar)
                if (headerMaskResId != 0) {
                    AppComponentHolder.appc.getGlideRequests().load(headerMaskResId).into(view.headerMask)
                    view.headerMask.visibility = View.VISIBLE
                }

            }
        }
        // Without a user, an active mic (status 1) makes the seat FREE and any other status makes
        // it BEAN. With no mic, state is left unchanged.
        if (u == null) {
            view.name.text = ""
            if (mic != null) {
                state = if (mic!!.isActive()) SeatState.FREE else SeatState.BEAN
            }
        }
        // Runs after state is settled, because the MUTE branch of the voiceStatus setter depends
        // on state.
        refreshVoiceStatus()
        if (mic != null && mic!!.user != u) {
            mic!!.user = u
        }
        listener?.onSeatChanged(this, u)
    }

    /**
     * Replacing the face releases the old animated drawable. A FrameSequenceDrawable is destroyed
     * if it is not already. A WebpAnimDrawable is stopped and its inner FrameSequenceDrawable
     * destroyed. Passing the same drawable keeps it, and null hides the face view.
     */
    fun setFaceDrawable(drawable: Drawable?) {
        val oldDrawable = view.face.drawable
        if (oldDrawable != null && oldDrawable != drawable) {
            if (oldDrawable is FrameSequenceDrawable && !oldDrawable.isDestroyed) {
                if (Logger.isLogEnabled()) {
                    Logger.getDefault().debug("webp destroy 2")
                }
                oldDrawable.destroy()
            } else if (oldDrawable is WebpAnimDrawable) {
                oldDrawable.stop()
                val animDrawable = oldDrawable.animDrawable
                if (animDrawable is FrameSequenceDrawable && !animDrawable.isDestroyed) {
                    animDrawable.destroy()
                }
            }

        }

        if (drawable == null) {
            view.face.setImageDrawable(null)
            view.face.visibility = View.GONE
        } else {
            view.face.visibility = View.VISIBLE
            view.face.setImageDrawable(drawable)
        }

    }

    /**
     * A muted mic gives MUTE whether or not the seat has a user. Otherwise an occupied seat is
     * NORMAL and an empty one NONE. With no mic the seat counts as unmuted.
     */
    fun refreshVoiceStatus() {
        val mic = this.mic
        val isMuted = mic != null && !mic.isUnmuted()
        if (user == null) {
            voiceStatus = if (isMuted) VoiceStatus.MUTE else VoiceStatus.NONE
        } else {
            voiceStatus = if (isMuted) VoiceStatus.MUTE else VoiceStatus.NORMAL
        }
    }

    private val voiceScheduler by lazy { VoiceToNormal() }

    /**
     * Cancelling first keeps only one revert pending. Calls at 0 ms and 1500 ms keep the seat
     * SPEAKING until about 3500 ms.
     */
    fun startSpeaking() {
        voiceScheduler.cancel()
        this.voiceStatus = VoiceStatus.SPEAKING
        voiceScheduler.schedule(this.view)

    }

    enum class SeatRole {
        COMMON,
        BOSS,
        HOST,

    }

    enum class SeatState {
        BEAN,
        FREE,
        FILLED
    }

    enum class VoiceStatus {
        MUTE,
        NORMAL,
        SPEAKING,
        NONE,
    }

    // Returns the seat to its normal voice status some time after speaking stops
    private inner class VoiceToNormal : Runnable {
        private var pendingView: View? = null
        override fun run() {
            val v = pendingView
            pendingView = null
            // Reverts only if the status is still SPEAKING and the posting view is this seat's
            // view.
            if (v == view && voiceStatus == VoiceStatus.SPEAKING) {
                refreshVoiceStatus()
            }
        }

        fun schedule(host: View) {
            this.pendingView = host
            host.postDelayed(this, 2000)
        }

        fun cancel() {
            pendingView?.removeCallbacks(this)
            pendingView = null
        }
    }


    override fun toString(): String {
        return "Seat(id= ${getId()}, status=${state}, level=${role}, voiceStatus=${voiceStatus}, index=${getIndex()})"
    }

    interface SeatListener {
        /**
         * @param u 座位上的人有了变化
         */
        fun onSeatChanged(seat: Seat, u: User?)
    }


    fun getIndex(): Int {
        return view.seatIndex
    }

    fun getLabelText(): String? {
        return label
    }

    fun setLabelText(label: String?) {
        this.label = label
    }

    fun setSeatListener(listener: SeatListener?) {
        this.listener = listener
    }
}
