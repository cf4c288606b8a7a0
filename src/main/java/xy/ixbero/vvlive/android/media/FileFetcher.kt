/*
 * Downloads a URL to a local path as an Rx Observable, using one shared OkHttp client whose 10 MiB
 * disk cache lives in the root picked by init(). init() must be called before getInstance(), which
 * lazily builds the single instance from that root. Each subscription to fetch() runs one blocking
 * request on the IO scheduler. On success it writes the body to the target path and emits that
 * path once. Otherwise it emits an error and deletes the target file.
 */
package xy.ixbero.vvlive.android.media

import android.content.Context
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.schedulers.Schedulers
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import xy.ixbero.android.download.writeTo
import xy.ixbero.android.util.Logger
import java.io.File
import java.util.concurrent.TimeUnit

class FileFetcher(cacheDir: File) {
    
    companion object {
        /**
         * Volatile so that the double-checked locking in getInstance() gives other threads a fully
         * built instance.
         */
        @Volatile
        private var instance: FileFetcher? = null
        private lateinit var cacheDir: File
        
        fun init(ctx: Context) {
            val root = ctx.externalCacheDir ?: ctx.cacheDir ?: ctx.filesDir
            cacheDir = File(root, "")
            if (!cacheDir.exists()) {
                cacheDir.mkdirs()
            }
        }

        fun getInstance(): FileFetcher {
            if (peekInstance() == null) {
                synchronized(FileFetcher::class.java) {
                    if (peekInstance() == null) {
                        // The second check inside the lock keeps two racing threads from each
                        // building a client.
                        setInstance(FileFetcher(cacheDir))
                    }
                }
            }
            return peekInstance()!!
        }

        private fun setInstance(instance: FileFetcher) {
            FileFetcher.instance = instance
        }

        private fun peekInstance(): FileFetcher? {
            return FileFetcher.instance
        }
    }

    private val client = OkHttpClient.Builder().apply {
        addInterceptor(CacheControlInterceptor)
        // 10L * 1024 * 1024 is 10,485,760 bytes; the directory here is the constructor's cacheDir
        // parameter.
        cache(Cache(cacheDir, 10L * 1024 * 1024))
        addInterceptor(HttpLoggingInterceptor().apply {
            setLevel(HttpLoggingInterceptor.Level.HEADERS)
        })
    }.build()

    fun fetch(url: String, toFile: String): Observable<String> {
        return Observable.create(FetchOnSubscribe(this, url, toFile))
                .subscribeOn(Schedulers.io())
    }

    private object CacheControlInterceptor: Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            // 180 days is 15,552,000 seconds. max-stale on the request lets the cache answer with
            // stored responses up to that long past expiry, and the response returned to the
            // caller carries the same header.
            val maxAge = TimeUnit.DAYS.toSeconds(180)
            val cacheControl = "public, max-age=$maxAge, max-stale=$maxAge"
            val rsp = chain.proceed(
                    chain.request().newBuilder()
                            .header("Cache-Control", cacheControl)
                            .build())

            return rsp.newBuilder()
                    .header("Cache-Control", cacheControl)
                    .build()
        }

    }

    private class FetchOnSubscribe(private val fetcher: FileFetcher,
                                   val url: String,
                                   private val toFile: String) : ObservableOnSubscribe<String> {

        override fun subscribe(emitter: ObservableEmitter<String>) {
            if (emitter.isDisposed) return
                
            val req = Request.Builder().url(url).get().build()
            
            if (!emitter.isDisposed) {
                try {
                    val client = fetcher.client
                    val call = client.newCall(req)
                    // Disposing the subscriber cancels the call, which makes a blocking execute()
                    // throw into the catch below, where no error is emitted because the emitter is
                    // already disposed.
                    emitter.setCancellable {
                        if (Logger.isLogEnabled()) {
                            Logger.getDefault().debug("fetch: $url canceled")
                        }
                        call.cancel()
                    }
                    val rsp = call.execute()
                    if (!emitter.isDisposed) {
                        try {
                            if (rsp.isSuccessful) {
                                val body = rsp.body()
                                if (body != null) {
                                    // A null body writes nothing, but the path is still emitted.
                                    body.writeTo(toFile)
                                }
                                if (!emitter.isDisposed) {
                                    emitter.onNext(toFile)
                                    emitter.onComplete()
                                }
                            } else {
                                if (!emitter.isDisposed) {
                                    emitter.onError(RuntimeException("fetch http error. HTTP ${rsp.code()}"))
                                }
                                // make temp file not exists
                                val f = File(toFile)
                                // Deletes any file already at the target path, so a failed fetch
                                // leaves no file there.
                                if (f.exists()) f.delete()
                            }

                        } finally {
                            // Closes the response whether the write succeeded or threw.
                            rsp.close()
                        }
                    }
                } catch (e: Exception) {
                    // This also catches failures while the body is being written, so a partly
                    // written file is deleted below.
                    if (!emitter.isDisposed) {
                        emitter.onError(e)
                    }
                    // make temp file not exists
                    val f = File(toFile)
                    if (f.exists()) f.delete()

                }
            }
        }

    }
}
