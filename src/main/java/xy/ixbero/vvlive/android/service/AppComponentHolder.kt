package xy.ixbero.vvlive.android.service

import android.content.Context
import app.json.JsonUtils
import kotlin.properties.Delegates
import xy.ixbero.vvlive.android.component.AppComponent
import xy.ixbero.vvlive.android.component.AppComponentImpl
import xy.ixbero.vvlive.android.di.provider.ApiModule
import xy.ixbero.vvlive.android.di.provider.AppModule

class AppComponentHolder private constructor() {

    private var application: Context? = null

    /**
     * Reading this before init throws IllegalStateException.
     */
    var appComponent: AppComponent by Delegates.notNull()
        private set

    /**
     * The first call builds the component; later calls with the same application are ignored. A
     * new application instance (a process has one; a test host makes one per test) gets its own.
     */
    @Synchronized
    fun init(application: Context) {
        if (this.application !== application) {
            this.application = application
            initComponent()
        }
    }

    private fun initComponent() {
        application?.apply {
            val appComponent = AppComponentImpl.builder()
                .appModule(AppModule(this as App).apply { pushAction = ActionRouter() })
                .apiModule(ApiModule())
                .build()
            this@AppComponentHolder.appComponent = appComponent
            this@AppComponentHolder.appComponent.injectApp(this as App)
            JsonUtils.setGson(this@AppComponentHolder.appComponent.getGson())
        }
    }

    companion object {

        private val INSTANCE = AppComponentHolder()

        val initializer: AppComponentHolder
            get() = INSTANCE

        /**
         * The component of the current application, so init must run before anything touches appc.
         */
        @JvmStatic
        val appc: AppComponent
            get() = initializer.appComponent
    }
}
