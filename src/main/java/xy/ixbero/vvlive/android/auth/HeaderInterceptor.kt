/*
 * Rewrites every outgoing OkHttp request by appending device id, platform and SDK level, and in
 * dev builds a fixed exp value, as query parameters. When a provider is set, its channel, version,
 * login type and group are appended too. A token header is added only when the provider returns a
 * non-empty token. addQueryParameter appends, so any parameter of the same name already on the URL
 * is kept alongside the new one.
 */
package xy.ixbero.vvlive.android.auth

import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException
import xy.ixbero.android.cache.IdentityCache
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.service.ServiceFlag

class HeaderInterceptor(private var provider: HeaderInterceptor.HeaderProvider?) : Interceptor {

    interface HeaderProvider {

        val token: String?

        val loginType: String?

        val loginGroup: String?

        val channelId: String

        val version: String

    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // The token is read once up front, so a single request sees one consistent value.
        val token = provider?.token
        val request = chain.request()
        val builder = request.url().newBuilder()
        // user device id
        builder.addQueryParameter("ud", IdentityCache.instance.resolveUuid(AppComponentHolder.appc.getContext()))
        // device platform
        builder.addQueryParameter("plt", "android")
        // system version
        builder.addQueryParameter("sv", "${android.os.Build.VERSION.SDK_INT}")

        if (ServiceFlag.isDev()) {
            builder.addQueryParameter("exp", "1.1.6")
        }

        // With no provider, these four parameters and the token header are left off entirely.
        provider?.let {
            // channel code
            builder.addQueryParameter("ci", it.channelId)
            // version
            builder.addQueryParameter("v", it.version)
            // login type
            builder.addQueryParameter("lt", it.loginType)

            builder.addQueryParameter("lg", it.loginGroup)
        }

        val url = builder.build()

        val requestBuilder = request.newBuilder().url(url)

        // Without a token the request still goes out, just unauthenticated.
        if (!token.isNullOrEmpty()) {
            requestBuilder.header("token", token)
        }

        return chain.proceed(requestBuilder.build())
    }


}
