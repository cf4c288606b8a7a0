package xy.ixbero.vvlive.android.auth

/**
 * Where the app's server is. Every API the app calls (the api/v1 paths, the account and tracking
 * endpoints of ApiService, and UserApi) goes to this one base URL.
 *
 * It comes from the JVM system property `vvlive.server`, read at run time, and defaults to this
 * machine: `http://localhost:8080/`. Retrofit needs a base URL that ends in "/", so one is added
 * when missing.
 */
object ServerConfig {

    const val PROPERTY = "vvlive.server"

    const val DEFAULT_BASE_URL = "http://localhost:8080/"

    @JvmStatic
    fun baseUrl(): String {
        val url = System.getProperty(PROPERTY)
        if (url.isNullOrEmpty()) {
            return DEFAULT_BASE_URL
        }
        return if (url.endsWith("/")) url else "$url/"
    }
}
