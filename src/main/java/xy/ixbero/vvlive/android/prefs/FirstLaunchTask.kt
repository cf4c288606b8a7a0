/*
 * Reports this device to the backend at most once per install. On an io-scheduler thread it checks
 * the app's files directory for the marker file acu.acu. When the marker is absent, it calls
 * trackUser with the MAC address, IMEI and device info, sending an empty string for any that is
 * null. Only after that call completes is the marker written, holding the current time in
 * milliseconds. A failed call therefore leaves no marker, and the report is tried again the next
 * time the task runs.
 */
package xy.ixbero.vvlive.android.prefs

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.functions.Function
import java.io.File
import java.nio.charset.Charset
import java.util.concurrent.Callable
import okio.Okio
import xy.ixbero.android.cache.DeviceInfo
import xy.ixbero.android.cache.device.ImeiProvider
import xy.ixbero.android.cache.device.MacAddressProvider
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.Logger
import xy.ixbero.vvlive.android.service.AppComponentHolder

internal class FirstLaunchTask : Runnable {
    /**
     * Taken once at construction; both the marker path and the three device providers use it.
     */
    private val context = AppComponentHolder.appc.getContext()

    override fun run() {
        Observable
                .fromCallable(Callable { !File(context.filesDir, "acu.acu").exists() })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMapCompletable(Function { check ->
                    if (check) {
                        AppComponentHolder.appc.getApi()
                                .trackUser(
                                        MacAddressProvider.getMacAddress(context) ?: "",
                                        ImeiProvider.getImei(context) ?: "",
                                        DeviceInfo.getDeviceInfo(context) ?: "")
                                .doOnComplete({
                                    // Must name the same file as the existence check in
                                    // fromCallable, or the report would be sent on every run.
                                    val file = File(context.filesDir, "acu.acu")
                                    // A failed write is ignored, so the call succeeded but the
                                    // next run will report again.
                                    try {
                                        Okio.sink(file).use { sink ->
                                            Okio.buffer(sink).use { buffer ->
                                                buffer.writeString(System.currentTimeMillis().toString(), Charset.forName("utf-8"))
                                                buffer.flush()
                                            }
                                        }
                                    } catch (e: Exception) {
                                        // write failures are ignored
                                    }

                                    if (Logger.isLogEnabled()) {
                                        Logger.getDefault().debug("acu.acu created")
                                    }
                                })
                    } else {
                        // Marker already present: finish at once without any network call.
                        Completable.complete()
                    }
                })
                .subscribeBy {}
    }

    companion object
}
