/*
 * Downloads a URL into a local file as an RxJava ObservableOnSubscribe. On subscribe it builds a
 * GET request, lets the optional RequestInterceptor replace it, runs the call synchronously on the
 * subscribing thread and writes the body with writeTo. Success emits the target path once and then
 * completes. An HTTP error or any exception emits onError and deletes the target file. Disposing
 * the emitter cancels the call in flight.
 */
package xy.ixbero.android.download

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.functions.Cancellable
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import okio.Okio
import java.io.File
import xy.ixbero.android.util.Logger

class FileDownloader(
        private val client: OkHttpClient,
        val url: String,
        private val toFile: String,
        private val interceptor: RequestInterceptor?,
        private val progressListener: ProgressListener? = null
) : ObservableOnSubscribe<String> {

    override fun subscribe(emitter: ObservableEmitter<String>) {

        if (emitter.isDisposed) {
            return
        }

        val builder = Request.Builder()
                .url(url)
                .get()

        val request = if (interceptor == null) {
            builder.build()
        } else {
            // A null from the interceptor falls back to the builder's own build, which still
            // reflects any changes the interceptor made to the builder.
            interceptor.intercept(builder) ?: builder.build()
        }

        if (emitter.isDisposed) {
            return
        }

        // with a listener, use a client whose response bodies report the download progress
        val downloadClient = if (progressListener != null) {
            client.newBuilder().addNetworkInterceptor(ProgressInterceptor(progressListener)).build()
        } else {
            client
        }

        try {
            val downCall = downloadClient.newCall(request)
            // Disposal cancels the call; execute then fails with an exception and control reaches
            // the catch below.
            emitter.setCancellable(object: Cancellable
            {
                override fun cancel() {
                    if (Logger.isLogEnabled()) {
                        Logger.getDefault().debug("down: " + url + " canceled")
                    }
                    downCall.cancel()
                }
            })

            val rsp = downCall.execute()
            if (emitter.isDisposed) {
                return
            }

            try {
                if (rsp.isSuccessful) {
                    val body = rsp.body()
                    // With no body nothing is written, yet the path is still emitted as success.
                    if (body != null) {
                        body.writeTo(toFile)
                    }

                    if (!emitter.isDisposed) {
                        emitter.onNext(toFile)
                        emitter.onComplete()
                    }

                } else {
                    if (!emitter.isDisposed) {
                        emitter.onError(RuntimeException("down http error. HTTP " + rsp.code()))
                    }

                    // On an HTTP error nothing was written, so this removes whatever file already
                    // sat at the target path.
                    if (File(toFile).exists()) {
                        File(toFile).delete()
                    }
                }
            } finally {
                rsp.close()
            }


        } catch (e: Exception) {
            if (!emitter.isDisposed) {
                emitter.onError(e)
            }

            if (File(toFile).exists()) {
                File(toFile).delete()
            }
        }



    }

    /**
     * Hook to adjust the request before it runs; returning null keeps the builder's own build.
     */
    interface RequestInterceptor {
        fun intercept(builder: Request.Builder): Request?
    }
}

/**
 * Streams the whole body to toFile, overwriting any existing file. The body and the file are
 * closed even when the copy fails.
 */
fun ResponseBody.writeTo(toFile: String) {
    val source = Okio.buffer(source())
    val sink = Okio.buffer(Okio.sink(File(toFile)))
    try {
        sink.writeAll(source)
        sink.flush()
    } finally {
        source.close()
        sink.close()
    }
}
