/*
 * Declares accessors for app-wide objects, each taking no arguments and returning one instance.
 * Most return types match @Provides methods in AppModule and ApiModule, such as Context,
 * ImageLoader, HandlerThread, Handler, ApiService, Gson and PropertyStore. How often each call
 * yields a new object depends on whether that provider is @Singleton.
 */
package xy.ixbero.vvlive.android.component

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import com.google.gson.Gson
import com.sina.weibo.sdk.auth.AuthInfo
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.tauth.Tencent
import xy.ixbero.android.glide.ImageLoader
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.auth.HeaderInterceptor
import xy.ixbero.vvlive.android.prefs.PropertyStore
import xy.ixbero.vvlive.android.service.ActionHandler
import xy.ixbero.vvlive.android.service.App
import xy.ixbero.vvlive.android.service.StatReporter
import xy.ixbero.vvlive.android.service.StatusProvider

interface AppComponent {
    /**
     * The only member that takes an argument: it receives an App and returns an App.
     */
    fun injectApp(app: App): App

    fun getApp(): App

    fun getContext(): Context

    fun getGlideRequests(): ImageLoader

    fun getApiBinding(): HeaderInterceptor.HeaderProvider

    fun getHandlerThread(): HandlerThread

    fun getMainHandler(): Handler

    fun getApi(): ApiService

    fun getAppStatus(): StatusProvider

    fun getWxApi(): IWXAPI

    fun getTencent(): Tencent

    fun getWeiboAuthInfo(): AuthInfo

    fun getGson(): Gson

    fun getPushAction(): ActionHandler

    fun getStatReporter(): StatReporter

    fun getDataStore(): PropertyStore
}
