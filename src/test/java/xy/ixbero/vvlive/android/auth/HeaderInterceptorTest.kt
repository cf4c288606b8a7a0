/*
 * Sends one request through an OkHttpClient whose first interceptor is HeaderInterceptor and whose
 * second captures the rewritten request and answers locally, so nothing goes to the network. The
 * tests check the token header and the common query parameters HeaderInterceptor adds. They also
 * cover a null or empty token and a missing provider.
 */
package xy.ixbero.vvlive.android.auth

import android.os.Build
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HeaderInterceptorTest {

    /**
     * Sets the test server's address before the App of this Robolectric test is built.
     */
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() = TestServer.ensureStarted()
    }

    /**
     * Every field except the token is fixed, with distinct strings that are easy to find in the
     * query.
     */
    private class Provider(override val token: String?) : HeaderInterceptor.HeaderProvider {
        override val loginType: String? = "31.23"
        override val loginGroup: String? = "121.47"
        override val channelId: String = "store7"
        override val version: String = "116"
    }

    /** Sends one request through the interceptor and returns what would have gone out. */
    private fun send(provider: HeaderInterceptor.HeaderProvider?): Request {
        var sent: Request? = null
        // Interceptors run in the order they were added, so the capturing one sees the request
        // after HeaderInterceptor rewrote it. Because it returns a response without calling
        // proceed, the chain ends there.
        val client = OkHttpClient.Builder()
                .addInterceptor(HeaderInterceptor(provider))
                .addInterceptor { chain ->
                    sent = chain.request()
                    Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                            .body(ResponseBody.create(null, "{}")).build()
                }
                .build()
        // The URL already carries userid, so the test can check that it is kept next to the added
        // parameters. close releases the response body.
        client.newCall(Request.Builder().url("http://api.test/api/v1/user/info?userid=10005").build()).execute().close()
        // execute is synchronous, so sent has been set on this thread by the time it returns.
        return sent!!
    }

    @Test
    fun eachRequestCarriesTheTokenAndTheCommonParameters() {
        val request = send(Provider("tk-1"))
        val url = request.url()

        assertEquals("tk-1", request.header("token"))
        assertEquals("10005", url.queryParameter("userid"))
        assertEquals("android", url.queryParameter("plt"))
        // sv is the SDK level of the device, as Robolectric reports it.
        assertEquals(Build.VERSION.SDK_INT.toString(), url.queryParameter("sv"))
        assertEquals("store7", url.queryParameter("ci"))
        assertEquals("116", url.queryParameter("v"))
        assertEquals("31.23", url.queryParameter("lt"))
        assertEquals("121.47", url.queryParameter("lg"))
        // ud is non-empty and must be identical across separate requests.
        assertFalse(url.queryParameter("ud").isNullOrEmpty())
        // the device id is the same for every request
        assertEquals(url.queryParameter("ud"), send(Provider("tk-1")).url().queryParameter("ud"))
    }

    @Test
    fun withoutATokenNoTokenHeaderIsSent() {
        // A null token and an empty token both leave out the header, while the common parameters
        // are still added.
        assertNull(send(Provider(null)).header("token"))
        assertNull(send(Provider("")).header("token"))
        assertEquals("android", send(Provider(null)).url().queryParameter("plt"))
    }

    @Test
    fun withoutAProviderOnlyTheDeviceParametersAreAdded() {
        // Without a provider, the provider-based parameters ci and v are absent, but plt is still
        // added.
        val url = send(null).url()
        assertEquals("android", url.queryParameter("plt"))
        assertNull(url.queryParameter("ci"))
        assertNull(url.queryParameter("v"))
    }
}
