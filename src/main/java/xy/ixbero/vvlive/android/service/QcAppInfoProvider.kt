/*
 * Supplies HeaderInterceptor with values it reads again on every access: the token from
 * AccountPrefs, loginType and loginGroup from the ConfPrefs lat and lng fields, the install
 * channel, and the version code converted to text.
 */
package xy.ixbero.vvlive.android.service

import com.tencent.stat.StatConfig
import lib.core.app.info.AppUtils
import xy.ixbero.vvlive.android.auth.HeaderInterceptor
import xy.ixbero.vvlive.android.prefs.AccountPrefs
import xy.ixbero.vvlive.android.prefs.ConfPrefs

class QcAppInfoProvider : HeaderInterceptor.HeaderProvider {
    override val token: String?
        get() = AccountPrefs.getInstance().token

    override val loginType: String?
        get() = ConfPrefs.getInstance().lat

    override val loginGroup: String?
        get() = ConfPrefs.getInstance().lng

    override val channelId: String
        get() = StatConfig.getInstallChannel(AppComponentHolder.appc.getContext())

    override val version: String
        get() = AppUtils.getVersionCode(AppComponentHolder.appc.getContext()).toString()

}
