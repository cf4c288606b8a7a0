/*
 * Acts as an OkHttp Authenticator that logs the challenge, broadcasts the failed request's URL
 * over RxBus and returns null, so OkHttp makes no retry and hands back the failing response.
 */
package xy.ixbero.vvlive.android.auth

import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import xy.ixbero.android.util.Logger
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.model.StringHolder

class TokenInvalidHandler : Authenticator {

    override fun authenticate(route: Route?, response: Response): Request? {
        if (Logger.isLogEnabled()) {
            Logger.getDefault().debug("token invalid")
        }

        // Subscribers get the string form of response.request().url() wrapped in a StringHolder.
        RxBus.instance.post(StringHolder(response.request().url().toString()))
        return null
    }

}
