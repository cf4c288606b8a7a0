/*
 * Manages this user's voice presence in a chat room. startSession marks the manager running,
 * registers a per-speaker audio callback and tells the view and RxBus the room was joined, and
 * stopSession undoes this and releases the mic. takeMic, which works only while running, seats the
 * current user, starts a 60-second heartbeat and registers a speech-level callback, and releaseMic
 * reverses each step and stops the mixer. The audio callbacks check at most about one frame per
 * second, take the peak absolute 16-bit sample, and above 50 mark a seat as speaking on the main
 * thread. MixerCallback copies PCM from the mixer's current frame into SDK frames whose format
 * matches.
 */
package xy.ixbero.vvlive.android.ui.chating

import android.os.Looper
import com.tencent.av.sdk.AVAudioCtrl
import com.tencent.ilivesdk.ILiveSDK
import com.tencent.ilivesdk.core.ILiveRoomManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import xy.ixbero.android.im.LiveRoomController
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.Logger
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.model.RoomNoticeHolder
import xy.ixbero.vvlive.android.model.RoomRankHolder
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.enums.Mic
import xy.ixbero.vvlive.android.enums.Seat
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.user.UserManager
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class MicAudioManager(private val view: ChatRoomContract.ChatRoomView, val presenter: ChatRoomContract.ChatPresenter) {
    /**
     * Captured once at construction and used for seating and mix events, while onSpeakerChanged
     * reads the logged-in user anew on each call.
     */
    private var selfUser: User? = UserManager.instance.user;
    private val api: ApiService = AppComponentHolder.appc.getApi();
    /**
     * Seat held by this user; it is set only when takeMic finds a seat and cleared by releaseMic,
     * and hasActiveMic and the heartbeat read it.
     */
    private var activeMic: Seat? = null;
    var running = false
        private set
    private var micState: MicState? = null;
    /**
     * Minus one means no index, which is what hasMicIndex tests with >= 0; takeMic, releaseMic and
     * stopSession reset it to minus one.
     */
    private var micIndex: Int = -1;
    /**
     * Only gates the verbose per-frame debug logging in the audio callbacks.
     */
    private var speaking = false
    private var beatSubscription:Disposable?=null;
    /**
     * Lazy, so one callback object is created and reused across every register call.
     */
    private val audioCallbackHolder = lazy { SpeechLevelCallback() };
    /**
     * MixerCallback locks this object while it reads and consumes frames from it.
     */
    val mixer = PcmFrameSource();
    fun startSession() {
        running = true;
        val liveRoomManager = ILiveRoomManager.getInstance();
        if (Logger.isLogEnabled()) Logger.getDefault().debug("Connected room ${liveRoomManager.roomId}, group: ${liveRoomManager.imGroupId}");
        // The view and RxBus are notified last, after the speaker callback is registered.
        onMixEvent(1, selfUser);
        registerSpeakerCallback()
        view.onRoomJoined(true);
        RxBus.instance.post(RoomNoticeHolder(presenter.getRoom()))
    }

    fun stopSession() {
        val wasRunning = running
        // Cleared before releaseMic so that takeMic and startBeat do nothing after the session has
        // stopped.
        running = false;
        setMicIndex(-1);
        releaseMic()
        unregisterSpeakerCallback()
        view.onRoomJoined(false);
        RxBus.instance.post(RoomRankHolder(presenter.getRoom()))
        // Drops every audio data callback still registered on the context's audio control, beyond
        // the ones released by index above.
        ILiveSDK.getInstance().avContext?.audioCtrl?.unregistAudioDataCallbackAll()
    }

    @Synchronized
    fun getMicState(): MicState? {
        return micState;
    }

    fun clearMicState() {
        this.micState = null;
    }

    fun updateMicState() {
        // A snapshot: it does not follow later seat or mic changes until this is called again.
        micState = MicState(activeMic, activeMic?.mic, view.isMicOn());
    }

    fun setMicIndex(index: Int) {
        if (micIndex != index) {
            micIndex = index;
        }
    }

    /**
     * Ignored when the manager is not running. If the view finds no seat for mic.index, activeMic
     * keeps its old value, but the live state, heartbeat and speech-level callback are still
     * started.
     */
    fun takeMic(mic: Mic) {
        if (running) {
            setMicIndex(-1);
            val seat = view.findSeatByIndex(mic.index);
            if (seat != null) {
                activeMic = seat;
                seat.mic = mic;
                seat.setUser(selfUser);
            }
            view.onLiveStateChanged(true);
            startBeat();
            onMixEvent(2, mic);
            registerMixCallback();
        }
    }

    fun releaseMic() {
        setMicIndex(-1);
        // The mic is taken before activeMic is cleared so that the mix event below still receives
        // it; with no active mic, no event is sent.
        var releasedMic: Mic? = null
        activeMic?.let {
            releasedMic = it.mic
            it.setUser(null);
            activeMic = null;
        };
        view.onLiveStateChanged(false);
        stopBeat()
        releasedMic?.let { onMixEvent(2, it); }
        unregisterMixCallback()
        stopMixer()
    }

    private fun startBeat() {
        if (!running) {
            return
        }
        if (Logger.isLogEnabled()) {
            Logger.getDefault().debug("interval beat!!!");
        }
        // Disposing of any earlier subscription first keeps a single heartbeat timer alive.
        stopBeat()
        // Observable.interval emits its first tick after one full period, so the first heartbeat
        // goes out 60 seconds after the mic is taken.
        beatSubscription = Observable.interval(60, TimeUnit.SECONDS)
                .subscribeBy {
                    if (Logger.isLogEnabled()) {
                        Logger.getDefault().debug("beat: " + activeMic)
                    }
                    // Sends the room id and the current seat id, or an empty id when no seat is
                    // held; a failed request is retried once and the result is ignored.
                    api.sendHeartbeat(presenter.getRoom().id, activeMic?.getId()?:"")
                            .retry(1)
                            .subscribeBy { }
                }
    }

    private fun stopBeat() {
        val subscription = beatSubscription
        if (subscription != null) {
            if (Logger.isLogEnabled()) {
                Logger.getDefault().debug("stop beat!!!")
            }
            subscription.dispose()
            beatSubscription = null
        }
    }

    fun onMixEvent(action: Int, e: Any?) {

    }

    fun hasActiveMic(): Boolean {
        return activeMic != null;
    }

    fun hasMicIndex(): Boolean {
        return micIndex >= 0;
    }

    /**
     * Audio callbacks arrive on SDK threads, so the call re-posts itself to the main thread before
     * it touches seat views.
     */
    private fun refreshSpeaking() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            activeMic?.startSpeaking();
            if (presenter.isHost()) {
                activeMic?.let { it.refreshVoiceStatus() };
            }
        } else {
            AndroidSchedulers.mainThread().scheduleDirect { refreshSpeaking() };
        }
    }

    private fun onSpeakerChanged(identifier: String) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (identifier == UserManager.instance.user?.id) {
                activeMic?.startSpeaking()
            } else {
                val seat = view.findSeatByUserId(identifier);
                seat?.startSpeaking()
            }
        } else {
            AndroidSchedulers.mainThread().scheduleDirect { onSpeakerChanged(identifier) }
        }
    }

    private val audioRecvCallbackHolder = lazy { SpeakerIdCallback() };

    /**
     * Samples every speaker's frames. lastCheck advances after every frame that is not throttled,
     * so a frame at t=0 is checked, one at t=400 is skipped and one at t=1000 is checked again.
     */
    private inner class SpeakerIdCallback() : AVAudioCtrl.RegistAudioDataCompleteCallbackWithByteBuffer {
        private var lastCheck = 0L
        override fun onComplete(frame: AVAudioCtrl.AudioFrameWithByteBuffer?, flag: Int): Int {
            val now = System.currentTimeMillis();
            if (now - lastCheck < 1000) {
                return 0
            }
            if (frame != null && frame.dataLen > 0) {
                val data = frame.data
                if (speaking) {
                    if (Logger.isLogEnabled()) Logger.getDefault().debug("  -- id:${frame.identifier}, d:${frame.dataLen} r:${frame.sampleRate} ch:${frame.channelNum} bit:${frame.bits} t:${frame.timeStamp} src:${frame.srcTye}.");
                }
                if (data != null) {
                    // peak amplitude of the 16-bit little-endian samples
                    data.mark()
                    // mark saves the buffer's current position; reading then starts from byte 0 so
                    // that the whole buffer is scanned.
                    data.position(0);
                    data.order(ByteOrder.LITTLE_ENDIAN);
                    val start = System.currentTimeMillis();
                    var max = 0;
                    // Each getShort consumes two bytes; with samples -120 and 30, max becomes 120,
                    // which is above the threshold of 50.
                    while (data.remaining() > 2) {
                        val v = abs(data.getShort().toInt());
                        if (v > max) {
                            max = v;
                        }
                    }
                    // Returns the position to the mark, so the caller still sees the buffer where
                    // it left it; the byte order set above stays in place.
                    data.reset();
                    val delta = System.currentTimeMillis() - start;
                    if (speaking) {
                        if (Logger.isLogEnabled()) Logger.getDefault().debug("  == data max: ${max}, cost: $delta");
                    }
                    if (max > speakThreshold) {
                        if (Logger.isLogEnabled()) {
                            Logger.getDefault().debug("${frame.identifier} is speaking");
                        }
                        onSpeakerChanged(frame.identifier);
                    }
                } else {
                    if (Logger.isLogEnabled()) Logger.getDefault().debug("  == null data");
                }
            }
            lastCheck = System.currentTimeMillis();
            return 0
        }
    }

    /**
     * Widened to Int when compared with the peak amplitude.
     */
    private val speakThreshold: Short = 50
    /**
     * Checks this user's own speech level. Unlike SpeakerIdCallback, it also requires
     * LiveRoomController.isMicEnabled(), and lastCheck advances only when both the one-second gap
     * and that check pass.
     */
    private inner class SpeechLevelCallback() : AVAudioCtrl.RegistAudioDataCompleteCallbackWithByteBuffer {
        private var lastCheck = 0L
        override fun onComplete(frame: AVAudioCtrl.AudioFrameWithByteBuffer?, flag: Int): Int {
            val now = System.currentTimeMillis();
            if (now - lastCheck >= 1000 && LiveRoomController.isMicEnabled()) {
                if (frame != null && frame.dataLen > 0) {
                    val data = frame.data
                    if (speaking) {
                        if (Logger.isLogEnabled()) Logger.getDefault().debug("我正在说话. ");
                        if (Logger.isLogEnabled()) Logger.getDefault().debug("  ----  d:${frame.dataLen} r:${frame.sampleRate} ch:${frame.channelNum} bit:${frame.bits} t:${frame.timeStamp} src:${frame.srcTye}.");
                    }
                    if (data != null) {
                        // peak amplitude of the 16-bit little-endian samples
                        data.mark()
                        data.position(0);
                        data.order(ByteOrder.LITTLE_ENDIAN)
                        val start = System.currentTimeMillis();
                        var max = 0;
                        while (data.remaining() > 2) {
                            val v = abs(data.getShort().toInt());
                            if (v > max) {
                                max = v;
                            }
                        }
                        data.reset();
                        val delta = System.currentTimeMillis() - start;
                        if (speaking) {
                            if (Logger.isLogEnabled()) Logger.getDefault().debug("  ==== data max: ${max}, cost: $delta");
                        }
                        if (max > speakThreshold) {
                            refreshSpeaking()
                        }
                    } else {
                        if (Logger.isLogEnabled()) Logger.getDefault().debug("  ==== null data");
                    }
                }
                lastCheck = System.currentTimeMillis()
            }
            return 0
        }
    }

    private fun getSpeechLevelCallback(): SpeechLevelCallback {
        return audioCallbackHolder.value;
    }

    private fun getSpeakerIdCallback(): SpeakerIdCallback {
        return audioRecvCallbackHolder.value;

    }

    private fun registerSpeakerCallback() {
        // Registered and unregistered by the same index, so both calls must keep it equal; the
        // same pairing holds for index 0 and index 1 below.
        ILiveSDK.getInstance().avAudioCtrl?.registAudioDataCallbackWithByteBuffer(5, getSpeakerIdCallback());
    }

    private fun unregisterSpeakerCallback() {
        ILiveSDK.getInstance().avAudioCtrl?.unregistAudioDataCallback(5);
    }

    private fun registerMixCallback() {
        ILiveSDK.getInstance().avAudioCtrl?.registAudioDataCallbackWithByteBuffer(0, getSpeechLevelCallback())
    }

    private fun unregisterMixCallback() {
        ILiveSDK.getInstance().avAudioCtrl?.unregistAudioDataCallback(0)
    }

    /**
     * The mixing flag, checked under the callback's lock, stops repeated calls from registering
     * twice; an exception is swallowed and leaves mixing false, so a later call tries again.
     */
    fun startMixer() {
        synchronized(mixerCallback) {
            if (!mixerCallback.mixing) {
                try {
                    val ctrl = ILiveSDK.getInstance().avAudioCtrl
                    val result = ctrl?.registAudioDataCallbackWithByteBuffer(1, mixerCallback);
                    if (Logger.isLogEnabled()) Logger.getDefault().debug("audio mixer on: ${ctrl}, ${result}");
                    mixerCallback.mixing = true;
                } catch (e: Exception) {
                }
            }
        }
    }

    fun stopMixer() {
        synchronized(mixerCallback) {
            try {
                val ctrl = ILiveSDK.getInstance().avAudioCtrl
                val result = ctrl?.unregistAudioDataCallback(1);
                if (Logger.isLogEnabled()) Logger.getDefault().debug("audio mixer off: ${ctrl}, ${result}");
                // mixing is cleared on success and on failure alike, so the next startMixer call
                // registers again.
                mixerCallback.mixing = false;
            } catch (e: Exception) {
                mixerCallback.mixing = false;
            }
        }
    }

    private fun setAudioFormat(idx: Int, desc: AVAudioCtrl.AudioFrameDesc) {
        // fromCallable runs MixFormatSetter on the subscribing thread, which is the SDK callback
        // thread here; only the result moves to the main thread, and it is ignored.
        val o = Observable.fromCallable(MixFormatSetter(idx, desc))
                .observeOn(AndroidSchedulers.mainThread())
        o.subscribeBy { }
    }

    fun getActiveMic(): Seat? {
        return activeMic;
    }

    private val mixerCallback = MixerCallback();

    private inner class MixerCallback : AVAudioCtrl.RegistAudioDataCompleteCallbackWithByteBuffer {
        var mixing = false;

        /**
         * Fills the SDK frame's buffer from the mixer's current PCM frame. When that frame is
         * closed, empty or lacks a rate, bit depth or channel count, the SDK buffer is emptied and
         * the frame is not consumed.
         */
        override fun onComplete(frame: AVAudioCtrl.AudioFrameWithByteBuffer?, flag: Int): Int {
            if (null == frame) {
                return 0;
            }
            synchronized(mixer) {
                val pcmFrame = mixer.currentFrame();
                if (pcmFrame != null) {
                    if (pcmFrame.isOpen && pcmFrame.hasData() && pcmFrame.sampleRate > 0 && pcmFrame.bits > 0 && pcmFrame.channelNum > 0) {
                        // A frame is read only when its sample rate, bits and channel count equal the
                        // SDK frame's.
                        val match = pcmFrame.sampleRate == frame.sampleRate && pcmFrame.bits == frame.bits && pcmFrame.channelNum == frame.channelNum;
                        // With a mismatch, say 44100 Hz against the SDK's 48000, a format carrying
                        // the PCM frame's rate, bits and channels plus the SDK's srcTye is set on
                        // index 1, and this frame is consumed without being read.
                        if (!match) {
                            val desc = AVAudioCtrl.AudioFrameDesc();
                            desc.sampleRate = pcmFrame.sampleRate;
                            desc.bits = pcmFrame.bits;
                            desc.channelNum = pcmFrame.channelNum;
                            desc.srcTye = frame.srcTye;
                            setAudioFormat(1, desc)
                        }
                        if (match) {
                            val delta = synchronized(pcmFrame) {
                                pcmFrame.read(frame.data, frame.dataLen)
                            }
                            if (pcmFrame.isEnabled) {
                                if (Logger.isLogEnabled()) Logger.getDefault().debug("mix put: ${delta}")
                            }
                            if (delta > 0) {
                                // After delta bytes are written, flip sets the limit to the write
                                // position and rewinds to zero, so the SDK reads just the copied
                                // audio.
                                frame.data.flip()
                            }
                        }
                    } else {
                        // Setting the limit to the current position leaves no bytes remaining for
                        // the SDK to read.
                        frame.data.limit(frame.data.position());
                        return 0;
                    }
                    mixer.consumeFrame(pcmFrame);
                }
            }
            return 0;
        }
    }

    /**
     * Holds the seat, its mic and whether the view reported the mic as on when updateMicState ran.
     */
    class MicState(val micHandler: Seat?, val mic: Mic?, val enabled: Boolean) {

    }
}
