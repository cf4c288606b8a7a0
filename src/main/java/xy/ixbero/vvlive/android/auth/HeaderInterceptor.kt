package xy.ixbero.vvlive.android.auth

import b.ac
import b.u
import java.io.IOException
import xy.ixbero.android.cache.IdentityCache
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.service.ServiceFlag

class HeaderInterceptor(private var provider: HeaderInterceptor.HeaderProvider?) : u {

    interface HeaderProvider {

        val token: String?

        val loginType: String

        val loginGroup: String

        val channelId: String

        val version: String

    }

    @Throws(IOException::class)
    override fun a(chain: u.a_2): ac {
        val token = provider?.token
        val request = chain.a()
        val builder = request.a().o()
        // user device id
        builder.a("ud", IdentityCache.setUuid(AppComponentHolder.instance.getDeviceId()))
        // device platform
        builder.a("plt", "android")
        // system version
        builder.a("sv", "${android.os.Build.VERSION.SDK_INT}")

        if (ServiceFlag.isDev()) {
            builder.a("exp", "1.1.6")
        }

        provider?.let {
            // channel code
            builder.a("ci", it.channelId)
            // version
            builder.a("v", it.version)
            // login type
            builder.a("lt", it.loginType)

            builder.a("lg", it.loginGroup)
        }

        val headers = builder.c()

        val requestBuilder = request.e().a(headers)

        if (!token.isNullOrEmpty()) {
            requestBuilder.b("token", token)
        }

        return chain.a(requestBuilder.b())
    }


}
