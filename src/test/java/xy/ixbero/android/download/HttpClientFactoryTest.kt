/*
 * Checks that HttpClientFactory.create runs the installed Configurator only for clients whose
 * first argument is true. It counts the configure calls and looks for the interceptor that
 * configure adds. The configurator is static state, so tearDown clears it after each test.
 */
package xy.ixbero.android.download

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Retrofit

class HttpClientFactoryTest {

    private val header = Interceptor { it.proceed(it.request().newBuilder().header("token", "t").build()) }
    private var configured = 0

    @After
    fun tearDown() {
        // setConfigurator is global, so resetting it to null keeps clients built by later tests
        // unconfigured.
        HttpClientFactory.setConfigurator(null)
    }

    @Test
    fun everyConfiguredClientGetsTheConfigurator() {
        HttpClientFactory.setConfigurator(object : HttpClientFactory.Configurator {
            override fun configure(builder: OkHttpClient.Builder) {
                configured++
                builder.addInterceptor(header)
            }

            override fun onRequest(clazz: Class<*>?, builder: Retrofit.Builder?) {}
        })
        val first = HttpClientFactory.create(true, false)
        val second = HttpClientFactory.create(true, true)
        val plain = HttpClientFactory.create(false, false)
        // Two of the three create calls passed true as the first argument, so configure ran twice,
        // and the third client lacks the header interceptor.
        assertEquals(2, configured)
        assertTrue(header in first.interceptors() && header in second.interceptors())
        assertTrue(header !in plain.interceptors())
    }
}
