/*
 * A Dagger module that builds the ApiService through HttpClientFactory and supplies an okhttp
 * Authenticator. The ApiService is @Singleton, so the factory is initialised and the service
 * created at most once per component.
 */
package xy.ixbero.vvlive.android.di.provider

import android.content.Context
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import okhttp3.Authenticator
import xy.ixbero.android.download.HttpClientFactory
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.auth.ServerConfig
import xy.ixbero.vvlive.android.auth.TokenInvalidHandler

@Module
class ApiModule {
    @Provides
    @Singleton
    fun provideApi(context: Context): ApiService {
        // The init call comes first, so the factory has the context before create runs.
        HttpClientFactory.init(context)
        return HttpClientFactory.create(
                ApiService::class.java,
                ServerConfig.baseUrl(),
                true,
                true)
    }


    /**
     * Unscoped, so each request gets a new TokenInvalidHandler; the context parameter is not used.
     */
    @Provides
    fun provideModel(context: Context): Authenticator {
        return TokenInvalidHandler()
    }
}
