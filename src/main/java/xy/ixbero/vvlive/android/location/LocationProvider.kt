package xy.ixbero.vvlive.android.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import b.aa
import b.x
import com.google.a.a.c_2
import app.json.a_2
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
import java.util.concurrent.TimeUnit

class LocationProvider(context: Context) {
    val noLocation = Location("none")
    var lastLocation: Location = noLocation
        private set

    private val context: Context = context.applicationContext
    private val httpClient: x by lazy {
        HttpClientFactory.create(true, true)
    }

    fun getNetworkLocation(): Flowable<Location> {
        return Flowable.create(ProviderLocationSource(LocationManager.NETWORK_PROVIDER), BackpressureStrategy.LATEST)
    }

    fun getGpsLocation(): Flowable<Location> {
        return Flowable.create(ProviderLocationSource(LocationManager.GPS_PROVIDER), BackpressureStrategy.LATEST)
    }

    fun getIpLocation(): Flowable<Location> {
        return Observable.create(IpLocationSource(httpClient))
                .toFlowable(BackpressureStrategy.LATEST)
    }

    fun getLocation(): Flowable<Location> {
        return Flowable.merge(
                getNetworkLocation().b(1).b { noLocation },
                getGpsLocation().b(1).b { noLocation })
                .f(12000, TimeUnit.MILLISECONDS)
                .a(Consumer<Location> { location ->  if (location != noLocation) lastLocation = location })
                .b { noLocation }
                .filter { it != noLocation }
    }

    private inner class ProviderLocationSource(val provider: String) : FlowableOnSubscribe<Location> {
        override fun subscribe(emitter: FlowableEmitter<Location>) {
            val systemService = context.getSystemService(Context.LOCATION_SERVICE)
            val lm = systemService as? LocationManager

            if (lm == null) {
                if (!emitter.isCancelled) emitter.a(RuntimeException("LocationManager is null"))
                return
            }
            if (lm.allProviders == null) {
                if (!emitter.isCancelled) emitter.a(RuntimeException("no providers found"))
                return
            }

            val listener = LocationListenerAdapter(emitter)

            try {
                lm.requestLocationUpdates(provider, 0L, 0f, listener)
            }catch (e: Exception){
                e.printStackTrace()
            }

            emitter.setCancellable(Cancellable {
                if (Logger.isLogEnabled()) Logger.getDefault().debug("location $provider: removed")
                lm.removeUpdates(listener)
            })
        }
    }

    private class LocationListenerAdapter(private val subscriber: FlowableEmitter<in Location>) : LocationListener {

        override fun onLocationChanged(location: Location?) {
            if (Logger.isLogEnabled()) Logger.getDefault().debug("location: $location")
            if (!subscriber.isCancelled && location != null) subscriber.onNext(location)
        }

        override fun onStatusChanged(s: String?, i: Int, bundle: Bundle?) {
            if (Logger.isLogEnabled()) Logger.getDefault().debug("$s:$i")
        }

        override fun onProviderEnabled(s: String?) {}

        override fun onProviderDisabled(s: String?) {}
    }

    private class IpLocationSource(private val client: x) : ObservableOnSubscribe<Location> {
        val url: String = "http://restapi.amap.com/v3/ip"
        private val apiKey: String = "YOUR_AMAP_KEY"

        override fun subscribe(subscriber: ObservableEmitter<Location>) {
            if (subscriber.isDisposed) return

            val httpUrl = b.t.e(url)
            if (httpUrl == null) {
                subscriber.a(IllegalArgumentException("unexpected url: $url"))
                return
            }

            val u = httpUrl.o().a("key", apiKey).c()

            val request = aa.a_2().a(u).a().b()

            if (subscriber.isDisposed) return

            val call = client.a(request)
            subscriber.setCancellable(Cancellable {
                if (Logger.isLogEnabled()) Logger.getDefault().debug("$url canceled")
                call.b()
            })
            val response = call.a()

            if (subscriber.isDisposed) return

            try {
                if (response.d()) {
                    val body = response.h()
                    val amap = body?.let { a_2.a(it.c().q(), AmapResponse::class.java) }

                    if (subscriber.isDisposed) return

                    if (amap != null) {
                        amap.parseRectangle()

                        val location = amap.location
                        if (location != null) {
                            subscriber.onNext(location)
                        }
                    }

                    subscriber.onComplete()
                } else {
                    if (!subscriber.isDisposed) subscriber.a(RuntimeException("fetch http error. HTTP ${response.c()}"))
                }
            } finally {
                response.close()
            }
        }

    }

    class AmapResponse {

        @c_2(a = "status")
        private var status: String = "0"
        @c_2(a = "info")
        private var info: String = ""
        @c_2(a = "infocode")
        private var infoCode: String = ""

        @c_2(a = "province")
        private var province: String = ""
        @c_2(a = "city")
        private var city: String = ""
        @c_2(a = "adcode")
        private var adcode: String = ""
        @c_2(a = "rectangle")
        private var rectangle: String = ""

        var location: Location? = null
            private set

        // The rectangle holds two corner points separated by ';'; the location is their center
        fun parseRectangle() {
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
            if (p.size == 2) {
                result.longitude = p[0].toDouble()
                result.latitude = p[1].toDouble()
            }

            return result
        }
    }

    class LocationException(message: String?, cause: Throwable?) : Exception(message, cause)
}
