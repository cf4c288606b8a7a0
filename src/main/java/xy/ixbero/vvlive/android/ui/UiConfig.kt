/*
 * Holds app-wide UI sizes, texts and screen dimensions. Several are computed on first read and
 * cached in private fields, where 0 means not yet computed.
 */
package xy.ixbero.vvlive.android.ui

import com.base.ui.util.DensityUtil
import xy.ixbero.android.cache.SystemInfo
import xy.ixbero.vvlive.android.service.AppComponentHolder

object UiConfig {

    init {
        // Runs when the object is first accessed, so SystemInfo is initialised before deviceWidth
        // or deviceHeight query it.
        SystemInfo.init(AppComponentHolder.appc.getContext())
    }

    val cacheSize: Int
        get() {
            if (this.tabIndexUnused== 0) {
                tabIndexUnused= DensityUtil.dp(12)
            }
            return this.tabIndexUnused
        }

    private var tabIndexUnused= 0

    val pageSize: Int
        get() {
            if (this.ignored== 0) {
                ignored= DensityUtil.dp(8)
            }
            return ignored
        }

    private var ignored= 0

    val defaultAvatarSize: Int = DensityUtil.dp(48)

    val orderText = "接单"
    val unnamedText = "[无名]"
    val separatorText = "  "

    object ThemeColor {
        /**
         * The ARGB literal is a Long outside Int range, hence toInt; the 0xff alpha byte makes the
         * colour opaque.
         */
        var color: Int = 0xffe53935.toInt()
            private set

        init {
            this.color = 0xffe53935.toInt()
        }
    }

    val deviceWidth: Int
        get() {
            // The first width read is kept for the life of the process, so later screen changes
            // are not reflected here.
            if (this.deviceWidthCache == 0) {
                deviceWidthCache= SystemInfo.getScreenWidth()
            }
            return deviceWidthCache
        }

    private var deviceWidthCache= 0

    val deviceHeight: Int
        get() {
            if (this.deviceHeightCache== 0) {
                this.deviceHeightCache= SystemInfo.getScreenHeight()
            }
            return deviceHeightCache
        }

    private var deviceHeightCache= 0
}
