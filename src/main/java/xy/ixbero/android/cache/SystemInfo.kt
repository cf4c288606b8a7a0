package xy.ixbero.android.cache

import android.content.Context

/**
 * Screen size in pixels, read from the display metrics by init (App.onCreate, a configuration
 * change, SplashActivity). 0 until init has run.
 */
object SystemInfo {
    private var screenWidth = 0
    private var screenHeight = 0

    @JvmStatic
    fun init(context: Context) {
        val metrics = context.resources.displayMetrics
        screenWidth = metrics.widthPixels
        screenHeight = metrics.heightPixels
    }

    @JvmStatic
    fun getScreenWidth(): Int = screenWidth

    @JvmStatic
    fun getScreenHeight(): Int = screenHeight
}
