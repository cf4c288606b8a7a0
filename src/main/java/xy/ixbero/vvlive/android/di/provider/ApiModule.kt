package xy.ixbero.vvlive.android.di.provider

import android.content.Context
import b.b_2
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import xy.ixbero.android.download.HttpClientFactory
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.auth.ContextHelperImpl

@Module
class ApiModule {
    @Provides
    @Singleton
    fun provideApi(context: Context): ApiService {
        HttpClientFactory.setup(context)
        return HttpClientFactory.createService(
                ApiService::class.java,
                "",
                true,
                true)
    }


    @Provides
    fun provideModel(context: Context): b_2 {
        return ContextHelperImpl()
    }
}
