/*
 * Wraps every response body it sees in a ProgressResponseBody, so reading the body reports bytes
 * read to the listener; status and headers are copied unchanged.
 */
package xy.ixbero.android.download

import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class ProgressInterceptor(private val progressListener: ProgressListener) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalResponse = chain.proceed(chain.request())
        return originalResponse.newBuilder()
            .body(ProgressResponseBody(originalResponse.body()!!, progressListener))
            .build()
    }
}
