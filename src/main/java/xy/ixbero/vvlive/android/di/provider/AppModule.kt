/*
 * A Dagger module that turns the App it is built with into app-wide bindings. These include a
 * Context, main and background handlers, Glide, Gson, and the third-party login and share SDK
 * clients. Providers marked @Singleton build their object once per component and then reuse it.
 * Unscoped ones, such as provideWxApi, provideGson and provideApiBinding, run again on every
 * request. Providers that take a Context receive the app itself, via provideContext.
 */
package xy.ixbero.vvlive.android.di.provider

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.sina.weibo.sdk.WbSdk
import com.sina.weibo.sdk.auth.AuthInfo
import com.tencent.livesdk.ILVCustomCmd
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.tauth.Tencent
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import xy.ixbero.android.image.glide.GlideApp
import xy.ixbero.android.glide.ImageLoader
import xy.ixbero.vvlive.android.auth.HeaderInterceptor
import xy.ixbero.vvlive.android.location.LocationProvider
import xy.ixbero.vvlive.android.message.CustomCmdAdapter
import xy.ixbero.vvlive.android.prefs.CustomPropertyStore
import xy.ixbero.vvlive.android.prefs.PropertyStore
import xy.ixbero.vvlive.android.service.ActionHandler
import xy.ixbero.vvlive.android.service.App
import xy.ixbero.vvlive.android.service.QcAppInfoProvider
import xy.ixbero.vvlive.android.service.StatusProvider

@Module
class AppModule(val app: App) {

    @Singleton
    @Provides
    fun provideHandlerThread(): HandlerThread {
        // The thread is started before it is returned, so callers can take its Looper and build
        // Handlers on it at once.
        val thread = HandlerThread("")
        thread.start()
        return thread
    }

    @Singleton
    @Provides
    fun provideLocationProvider(context: Context): LocationProvider {
        return LocationProvider(context)
    }

    @Provides
    fun provideApiBinding(impl: QcAppInfoProvider):
            HeaderInterceptor.HeaderProvider {
        // A request for HeaderInterceptor.HeaderProvider is answered with whatever
        // QcAppInfoProvider instance the graph supplies.
        return impl
    }

    @Singleton
    @Provides
    fun provideContext(): Context {
        return app
    }

    @Singleton
    @Provides
    fun provideTencent(app: App): Tencent {
        return Tencent.createInstance("", app)
    }

    @Singleton
    @Provides
    fun provideWeiboAuthInfo(app: App): AuthInfo {
        val info = AuthInfo(app, "",
                "https://api.weibo.com/oauth2/default.html", "")
        // The install call comes before getAuthInfo, so the value returned is the one WbSdk holds
        // after registration, not the local info object.
        WbSdk.install(app, info)
        return WbSdk.getAuthInfo()
    }

    /**
     * Skips fields whose annotation is present with its flag turned off.
     */
    class ExposeExclusionStrategy internal constructor() : ExclusionStrategy {
        /**
         * No class is ever skipped; filtering happens per field only.
         */
        override fun shouldSkipClass(clazz: Class<*>): Boolean {
            return false
        }

        override fun shouldSkipField(f: FieldAttributes): Boolean {
            val expose = f.getAnnotation(Expose::class.java)
            return expose != null && !expose.serialize
        }
    }

    @Singleton
    @Provides
    fun provideAppStatus(): StatusProvider {
        // Read once and cached because of @Singleton, so later changes to app.appStatus are not
        // seen by this binding.
        return app.appStatus
    }

    @Provides
    fun provideWxApi(app: App): IWXAPI {
        // Unscoped, so every injection creates and registers a new IWXAPI.
        val api = WXAPIFactory.createWXAPI(app, "", true)
        api.registerApp("")
        return api
    }

    /**
     * Not provided by any method here; reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var pushAction: ActionHandler

    @Singleton
    @Provides
    fun provideGlideRequests(): ImageLoader {
        // Bound to the application, so image requests follow the app's lifetime rather than a
        // screen's.
        return GlideApp.with(app)
    }

    @Singleton
    @Provides
    fun provideMainHandler(): Handler {
        // Tied to the main Looper, so anything posted through it runs on the UI thread.
        return Handler(Looper.getMainLooper())
    }

    @Provides
    fun provideGson(): Gson {
        val builder = GsonBuilder()
        // IDENTITY keeps JSON keys identical to the field names, for example a field named
        // nickName maps to the key nickName.
        builder.setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
        // The nullSafe wrapper writes a null ILVCustomCmd as JSON null and reads JSON null back as
        // null, without calling CustomCmdAdapter.
        builder.registerTypeAdapter(ILVCustomCmd::class.java, CustomCmdAdapter().nullSafe())
        builder.addSerializationExclusionStrategy(ExposeExclusionStrategy())
        return builder.create()
    }

    @Singleton
    @Provides
    fun provideDataStore(): PropertyStore {
        return CustomPropertyStore()
    }
}
