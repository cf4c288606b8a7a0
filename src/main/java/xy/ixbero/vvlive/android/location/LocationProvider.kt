/*
 * Gets the device location as RxJava Flowable streams, from the system network or GPS providers,
 * or from an HTTP lookup by IP address. The provider sources register a listener with the system
 * LocationManager and remove it when the stream is cancelled. The IP source makes one blocking
 * HTTP call and turns the JSON bounding rectangle into a center point. getLocation races the two
 * provider streams and records each real fix in lastLocation.
 */
package xy.ixbero.vvlive.android.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import app.json.JsonUtils
import com.google.gson.annotations.SerializedName
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.functions.Cancellable
import io.reactivex.functions.Consumer
import xy.ixbero.android.download.HttpClientFactory
import xy.ixbero.android.util.Logger
import xy.ixbero.vvlive.android.auth.ServerConfig
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class LocationProvider(context: Context) {
    /**
     * Marker for "no fix"; getLocation uses it to replace errors and then filters it out, so it
     * never reaches subscribers there.
     */
    val noLocation = Location("none")
    /**
     * Starts as noLocation and changes only when getLocation sees a real fix.
     */
    var lastLocation: Location = noLocation
        private set

    private val context: Context = context.applicationContext
    private val httpClient: OkHttpClient by lazy {
        HttpClientFactory.create(true, true)
    }

    fun getNetworkLocation(): Flowable<Location> {
        return Flowable.create(ProviderLocationSource(LocationManager.NETWORK_PROVIDER), BackpressureStrategy.LATEST)
    }

    fun getGpsLocation(): Flowable<Location> {
        return Flowable.create(ProviderLocationSource(LocationManager.GPS_PROVIDER), BackpressureStrategy.LATEST)
    }

    /**
     * The HTTP call is blocking and runs on whatever thread subscribes.
     */
    fun getIpLocation(): Flowable<Location> {
        return Observable.create(IpLocationSource(httpClient))
                .toFlowable(BackpressureStrategy.LATEST)
    }

    /**
     * Each provider gives at most one fix, and its errors become noLocation, so one failing
     * provider does not end the other. The 12 s timeout is measured between items, so a stalled
     * stream turns into noLocation, is filtered out, and completes empty. The result holds zero,
     * one or two locations.
     */
    fun getLocation(): Flowable<Location> {
        return Flowable.merge(
                getNetworkLocation().take(1).onErrorReturn { noLocation },
                getGpsLocation().take(1).onErrorReturn { noLocation })
                .timeout(12000, TimeUnit.MILLISECONDS)
                .doOnNext(Consumer<Location> { location ->  if (location != noLocation) lastLocation = location })
                .onErrorReturn { noLocation }
                .filter { it != noLocation }
    }

    /**
     * Each subscription registers its own listener, so two subscribers mean two registrations.
     */
    private inner class ProviderLocationSource(val provider: String) : FlowableOnSubscribe<Location> {
        override fun subscribe(emitter: FlowableEmitter<Location>) {
            val systemService = context.getSystemService(Context.LOCATION_SERVICE)
            val lm = systemService as? LocationManager

            if (lm == null) {
                if (!emitter.isCancelled) emitter.onError(RuntimeException("LocationManager is null"))
                return
            }
            // Any exception from requestLocationUpdates, such as a SecurityException when
            // permission is missing, is turned into onError below.
            if (lm.allProviders == null) {
                if (!emitter.isCancelled) emitter.onError(RuntimeException("no providers found"))
                return
            }

            val listener = LocationListenerAdapter(emitter)

            try {
                // A minimum time of 0 and a minimum distance of 0 ask for every update the
                // provider produces.
                lm.requestLocationUpdates(provider, 0L, 0f, listener)
            }catch (e: Exception){
                e.printStackTrace()
                if (!emitter.isCancelled) emitter.onError(e)
                return
            }

            // Runs on cancel, including when take(1) cancels after the first fix, so the listener
            // is unregistered.
            emitter.setCancellable(Cancellable {
                if (Logger.isLogEnabled()) Logger.getDefault().debug("location $provider: removed")
                lm.removeUpdates(listener)
            })
        }
    }

    /**
     * Forwards non-null fixes until the emitter is cancelled. A provider being enabled or disabled
     * is ignored, so turning a provider off does not end the stream.
     */
    private class LocationListenerAdapter(private val subscriber: FlowableEmitter<in Location>) : LocationListener {

        override fun onLocationChanged(location: Location?) {
            if (Logger.isLogEnabled()) Logger.getDefault().debug("location: $location")
            if (!subscriber.isCancelled && location != null) subscriber.onNext(location)
        }

        override fun onStatusChanged(provider: String?, status: Int, bundle: Bundle?) {
            if (Logger.isLogEnabled()) Logger.getDefault().debug("$provider:$status")
        }

        override fun onProviderEnabled(provider: String?) {}

        override fun onProviderDisabled(provider: String?) {}
    }

    private class IpLocationSource(private val client: OkHttpClient) : ObservableOnSubscribe<Location> {
        val url: String = ServerConfig.baseUrl() + "v3/ip" // amap IP location, served by the app's server setting
        private val apiKey: String = "YOUR_AMAP_KEY"

        override fun subscribe(subscriber: ObservableEmitter<Location>) {
            // Checked again after building the request and after the call returns, so a disposed
            // subscriber gets no events.
            if (subscriber.isDisposed) return

            val httpUrl = HttpUrl.parse(url)
            if (httpUrl == null) {
                subscriber.onError(IllegalArgumentException("unexpected url: $url"))
                return
            }

            val u = httpUrl.newBuilder().addQueryParameter("key", apiKey).build()

            val request = Request.Builder().url(u).get().build()

            if (subscriber.isDisposed) return

            val call = client.newCall(request)
            // Disposing cancels the in-flight call, and execute then throws. Observable.create
            // passes exceptions thrown from subscribe, like IOException, to onError.
            subscriber.setCancellable(Cancellable {
                if (Logger.isLogEnabled()) Logger.getDefault().debug("$url canceled")
                call.cancel()
            })
            val response = call.execute()

            // The response is closed on every path that follows, here or in the finally block.
            if (subscriber.isDisposed) {
                response.close()
                return
            }

            try {
                if (response.isSuccessful()) {
                    val body = response.body()
                    // A null body or a null JSON result gives no location, and the stream just
                    // completes.
                    val amap = body?.let { JsonUtils.fromJson(it.string(), AmapResponse::class.java) }

                    if (subscriber.isDisposed) return

                    if (amap != null) {
                        // Location stays null unless the rectangle has exactly two corners.
                        amap.parseRectangle()

                        val location = amap.location
                        if (location != null) {
                            subscriber.onNext(location)
                        }
                    }

                    subscriber.onComplete()
                } else {
                    // Any non-2xx status becomes an error that carries the HTTP code.
                    if (!subscriber.isDisposed) subscriber.onError(RuntimeException("fetch http error. HTTP ${response.code()}"))
                }
            } finally {
                response.close()
            }
        }

    }

    /**
     * Gson fills these fields from the JSON. Fields that are absent keep their defaults, so an
     * empty rectangle gives no location.
     */
    class AmapResponse {

        @SerializedName("status")
        private var status: String = "0"
        @SerializedName("info")
        private var info: String = ""
        @SerializedName("infocode")
        private var infoCode: String = ""

        @SerializedName("province")
        private var province: String = ""
        @SerializedName("city")
        private var city: String = ""
        @SerializedName("adcode")
        private var adcode: String = ""
        @SerializedName("rectangle")
        private var rectangle: String = ""

        var location: Location? = null
            private set

        // The rectangle holds two corner points separated by ';'; the location is their center
        fun parseRectangle() {
            // Example: "116.0,39.0;117.0,40.0" gives two corners, and the center is latitude 39.5,
            // longitude 116.5. The empty default splits into one part, so nothing is set.
            val corners = rectangle.split(';')

            if (corners.size == 2) {
                val p1 = parsePoint(corners[0])
                val p2 = parsePoint(corners[1])
                val center = Location("amap")
                center.latitude = (p1.latitude + p2.latitude) / 2
                center.longitude = (p1.longitude + p2.longitude) / 2

                location = center

                if (Logger.isLogEnabled()) Logger.getDefault().debug("amap: $location")
            }
        }

        // A point is written as "longitude,latitude"
        fun parsePoint(point: String): Location {
            val result = Location("amap")
            val p = point.split(',')
            // When a point has no comma, it stays at 0,0 and pulls the averaged center toward it.
            // A number that doesn't parse throws NumberFormatException.
            if (p.size == 2) {
                result.longitude = p[0].toDouble()
                result.latitude = p[1].toDouble()
            }

            return result
        }
    }

    class LocationException(message: String?, cause: Throwable?) : Exception(message, cause)
}
