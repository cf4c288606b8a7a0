/*
 * Switches audio output between loudspeaker and earpiece from a proximity sensor while voice
 * plays. startProximity applies the preferred route, registers a listener and counts
 * registrations. Sensor readings call onFaceClose or onFaceFar, which push a route code into
 * DeviceEmitter and toggle a proximity screen-off wake lock. The pushed codes pass through a
 * Flowable that keeps only the latest value and throttles it to one per second before applyRoute
 * sets the AudioManager mode and speakerphone flag. stopProximity undoes one registration, goes
 * back to the speaker route and releases the wake lock.
 */
package xy.ixbero.vvlive.android.media

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.PowerManager
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe
import io.reactivex.disposables.Disposable
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.Logger
import xy.ixbero.vvlive.android.prefs.ConfPrefs as ConfigSp
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class SpeakerCtrl(private val context: Context) {
    companion object {
        /**
         * These are route codes passed through DeviceEmitter and switched on in applyRoute.
         * ROUTE_WIRED is never emitted by this class, but applyRoute still handles it.
         */
        private const val ROUTE_SPEAKER = 1//扬声器
        private const val ROUTE_EARPIECE = 3//听筒
        private const val ROUTE_WIRED = 2//耳机
    }

    private val proximityListener: ProximityListener by lazy {
        ProximityListener()
    }

    /**
     * Counts live sensor registrations. startProximity adds one per registration and stopProximity
     * takes one away. Sensor events are ignored while the count is zero or below.
     */
    private val proximityCount = AtomicInteger()

    private val audioManager: AudioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val powerManager: PowerManager =
        context.getSystemService(Context.POWER_SERVICE) as PowerManager
    private val sensorManager: SensorManager =
        context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    private var deviceEmitter: DeviceEmitter? = null
    private var deviceSubscription: Disposable? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var proximitySensor: Sensor? = null

    /**
     * The stream is subscribed as soon as the object exists, so routeToSpeaker and routeToEarpiece
     * have a receiver before startProximity runs.
     */
    init {
        val emitter = DeviceEmitter().apply {
            deviceEmitter = this
        }
        deviceSubscription = subscribeRoutes(emitter)
    }

    /**
     * LATEST backpressure plus throttleLast of one second means that if the face comes close and
     * then moves away within one second, only the last code (the speaker) reaches applyRoute, at
     * the end of that window.
     */
    private fun subscribeRoutes(emitter: DeviceEmitter): Disposable =
        Flowable.create(emitter, BackpressureStrategy.LATEST)
            .throttleLast(1, TimeUnit.SECONDS)
            .subscribeBy { newDevice -> applyRoute(newDevice) }

    private fun isProximityRegistered(): Boolean {
        return proximityCount.get() > 0
    }

    fun isWiredHeadsetOn(): Boolean {
        return audioManager.isWiredHeadsetOn
    }

    /**
     * 是否通话模式
     */
    fun isReceiverPreferred(): Boolean {
        // Is true when the stored preference asks for the earpiece. It is read on each call, so a
        // change takes effect on the next route switch.
        return ConfigSp.getInstance().isAlwaysHeaderSet
    }

    fun routeToSpeaker() {
        // Goes through the throttled stream, not straight to applyRoute. Does nothing while no
        // emitter is set.
        deviceEmitter?.emitDevice(ROUTE_SPEAKER)
    }

    fun routeToEarpiece() {
        deviceEmitter?.emitDevice(ROUTE_EARPIECE)
    }

    private fun applyPreferredRoute() {
        applyRoute(if (isReceiverPreferred()) ROUTE_EARPIECE else ROUTE_SPEAKER)
    }

    /**
     * Maps a route code to AudioManager state. For example, ROUTE_SPEAKER with the earpiece
     * preference set only resets the mode to MODE_NORMAL and leaves the speakerphone flag
     * untouched. Without the preference it turns the speakerphone on, or off when a wired headset
     * is plugged in. Unknown codes change nothing.
     */
    private fun applyRoute(route: Int) {
        when (route) {
            ROUTE_WIRED -> audioManager.setSpeakerphoneOn(false)
            ROUTE_EARPIECE -> {
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                audioManager.setSpeakerphoneOn(false)
            }
            ROUTE_SPEAKER -> {
                audioManager.mode = AudioManager.MODE_NORMAL
                if (!isReceiverPreferred()) {
                    if (!isWiredHeadsetOn()) {
                        audioManager.setSpeakerphoneOn(true)
                    } else {//判断耳机
                        audioManager.setSpeakerphoneOn(false)
                    }
                }
            }
        }
    }

    /**
     * Creates the proximity screen-off lock on first use and acquires it only if it is not already
     * held, so repeated face-close events don't stack acquisitions.
     */
    fun acquireWakeLock() {
        if (wakeLock == null) {
            wakeLock =
                powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "speaker").also {
                    wakeLock = it
                }
        }
        wakeLock?.let { wakeLock ->
            if (!wakeLock.isHeld) {
                wakeLock.acquire()
            }
        }
        if (Logger.isLogEnabled()) Logger.getDefault().debug("screen off")
    }

    fun releaseWakeLock() {
        wakeLock?.let { wakeLock ->
            wakeLock.setReferenceCounted(false)
            wakeLock.release()
            this.wakeLock = null
        }

        if (Logger.isLogEnabled()) Logger.getDefault().debug("screen on")
    }

    // 距离传感器只查询一次并缓存
    private fun getProximitySensor(): Sensor? {
        var sensor = proximitySensor
        if (sensor == null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
            proximitySensor = sensor
        }
        return sensor
    }

    private fun onFaceClose() {
        if (Logger.isLogEnabled()) Logger.getDefault().debug("face close")
        routeToEarpiece()//切换为听筒
        acquireWakeLock()//关闭屏幕
    }

    private fun onFaceFar() {
        if (Logger.isLogEnabled()) Logger.getDefault().debug("face far")
        routeToSpeaker()//切换为扬声器
        releaseWakeLock()//打开屏幕
    }

    fun startProximity() {
        // The expression isDisposed != false is true both when the subscription is null and when
        // stopProximity disposed it, so the stream is subscribed again in either case.
        if (deviceSubscription?.isDisposed != false) {
            deviceSubscription = deviceEmitter?.let { subscribeRoutes(it) }
        }
        // Sets the route at once, without throttling, before any sensor reading arrives.
        applyPreferredRoute()

        val sensor = getProximitySensor();
        // With no proximity sensor the count stays at zero and only the preferred route is
        // applied.
        if (sensor != null) {
            sensorManager.registerListener(
                proximityListener,
                sensor,
                SensorManager.SENSOR_DELAY_NORMAL
            );
            proximityCount.incrementAndGet()
            if (Logger.isLogEnabled()) Logger.getDefault().debug("reg proximity: " + proximityCount.get());
        }
    }

    fun stopProximity() {
        // Mirrors startProximity: the count is lowered only when a sensor exists, the same
        // condition under which it was raised.
        if (getProximitySensor() != null) {
            sensorManager.unregisterListener(proximityListener)
            proximityCount.decrementAndGet()
            if (Logger.isLogEnabled()) Logger.getDefault().debug("unreg proximity: " + proximityCount.get())
        }

        //还原为扬声器
        if (isProximityRegistered()) {
            routeToSpeaker()
        } else {
            // No registration is left, so the route is applied at once and the throttled stream is
            // released; startProximity subscribes it again.
            applyRoute(ROUTE_SPEAKER)
            deviceSubscription?.dispose()
        }

        //打开屏幕
        releaseWakeLock()
    }

    //切换音频设备
    private class DeviceEmitter : FlowableOnSubscribe<Int> {

        /**
         * Each subscribe replaces the stored emitter, so only the newest subscription receives
         * codes. A cleared reference or a cancelled emitter makes emitDevice do nothing.
         */
        private var emitterRef: WeakReference<FlowableEmitter<Int>>? = null

        override fun subscribe(emitter: FlowableEmitter<Int>) {
            emitterRef = WeakReference<FlowableEmitter<Int>>(emitter)
        }

        fun emitDevice(newDevice: Int) {
            emitterRef?.let { weak ->
                weak.get()?.let { emitter ->
                    if (!emitter.isCancelled) {
                        emitter.onNext(newDevice)
                    }
                }
            }
        }
    }

    //检测是否有物体靠近
    private inner class ProximityListener : SensorEventListener {
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

        override fun onSensorChanged(event: SensorEvent?) {
            if (isProximityRegistered() && event != null) {
                val sensor = getProximitySensor();
                if (sensor != null) {
                    // A reading equal to the sensor's maximum range counts as far, and any other
                    // value counts as close. For example, on a sensor with a maximum range of 5.0,
                    // a reading of 5.0 routes to the speaker and a reading of 0.0 routes to the
                    // earpiece.
                    if (event.values.get(0) == sensor.getMaximumRange()) {
                        this@SpeakerCtrl.onFaceFar()
                    } else {
                        this@SpeakerCtrl.onFaceClose()
                    }
                }
            }
        }
    }
}
