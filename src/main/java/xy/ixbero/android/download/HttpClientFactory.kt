package xy.ixbero.android.download

import android.content.Context
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import xy.ixbero.android.util.Logger

/**
 * Builds the app's OkHttp clients and Retrofit services. App.onCreate calls init and sets the
 * Configurator, which adds the app's headers and authenticator to every configured client.
 */
object HttpClientFactory {

    /**
     * Turns request logging on for clients built with logging; App switches it off.
     */
    @JvmStatic
    var enabled = false

    private var appContext: Context? = null
    private var configurator: Configurator? = null

    interface Configurator {
        fun configure(builder: OkHttpClient.Builder)

        fun onRequest(clazz: Class<*>?, builder: Retrofit.Builder?)
    }

    @JvmStatic
    fun init(context: Context) {
        appContext = context.applicationContext
    }

    @JvmStatic
    fun setConfigurator(configurator: Configurator?) {
        this.configurator = configurator
    }

    /**
     * configured: the Configurator (app headers, authenticator) is applied;
     * logging: requests are logged while enabled is true.
     */
    @JvmStatic
    fun create(configured: Boolean, logging: Boolean): OkHttpClient {
        val builder = OkHttpClient.Builder()
        if (configured) {
            configurator?.configure(builder)
        }
        if (logging && enabled) {
            val interceptor = HttpLoggingInterceptor(HttpLoggingInterceptor.Logger { Logger.getDefault().debug(it) })
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY)
            builder.addInterceptor(interceptor)
        }
        return builder.build()
    }

    /**
     * A Retrofit service for baseUrl, on a client built by create(configured, logging), with Gson
     * bodies and RxJava 2 results.
     */
    @JvmStatic
    fun <T> create(clazz: Class<T>, baseUrl: String, configured: Boolean, logging: Boolean): T {
        val builder = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(create(configured, logging))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        configurator?.onRequest(clazz, builder)
        return builder.build().create(clazz)
    }
}
