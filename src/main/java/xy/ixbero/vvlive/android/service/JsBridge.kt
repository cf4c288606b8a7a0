package xy.ixbero.vvlive.android.service

import com.tencent.stat.StatConfig
import e.a.d.a.a_2
import xy.ixbero.vvlive.android.auth.HeaderInterceptor
import xy.ixbero.vvlive.android.prefs.AccountPrefs
import xy.ixbero.vvlive.android.prefs.ConfPrefs

/**
 * Every getter reads preferences on each access, so a changed value is picked up without creating
 * a new instance.
 */
class JsBridge : HeaderInterceptor.HeaderProvider {
    override val header: String?
        get() = AccountPrefs.getInstance().token

    override val loginType: String?
        get() = ConfPrefs.getInstance().lat

    override val loginGroup: String?
        get() = ConfPrefs.getInstance().lng

    override val channelId: String
        get() = StatConfig.getInstallChannel(AppComponentHolder.instance.application)

    override val version: String
        get() = a_2.a(AppComponentHolder.instance.application).toString()

}
