/*
 * Builds one UserApi from the configured base URL on first use, then returns that same instance.
 */
package xy.ixbero.vvlive.android.auth

import xy.ixbero.android.download.HttpClientFactory

object ApiClient {

    private var api: UserApi? = null

    @JvmStatic
    fun getApi(): UserApi {
        if (api == null) {
            api = HttpClientFactory.create(UserApi::class.java, ServerConfig.baseUrl(), true, true)
        }
        return api!!
    }

}
