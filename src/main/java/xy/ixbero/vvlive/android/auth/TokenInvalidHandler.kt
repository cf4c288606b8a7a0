package xy.ixbero.vvlive.android.auth

import b.aa
import b.ac
import b.ae
import b.b_2
import xy.ixbero.android.util.Logger
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.model.StringHolder

/**
 * Every call ends by returning null, after logging and posting on RxBus.
 */
class TokenInvalidHandler : b_2 {

    override fun a(route: ae?, response: ac): aa? {
        if (Logger.isLogEnabled()) {
            Logger.getDefault().debug("token invalid")
        }

        // Subscribers get the string form of response.a().a() wrapped in a StringHolder.
        RxBus.instance.post(StringHolder(response.a().a().toString()))
        return null
    }

}
