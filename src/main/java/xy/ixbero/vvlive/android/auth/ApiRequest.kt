/*
 * Turns a successful HTTP response into the value of its "token" header and stores that value in
 * AccountPrefs, so it can serve as a mapping step in an RxJava chain. apply checks success, reads
 * and checks the header, then hands off to saveToken, which by default also posts a flag over
 * RxBus.
 */
package xy.ixbero.vvlive.android.auth

import retrofit2.HttpException
import retrofit2.Response
import io.reactivex.functions.Function
import java.util.concurrent.TimeUnit
import xy.ixbero.android.util.Logger
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.model.FlagHolder
import xy.ixbero.vvlive.android.prefs.AccountPrefs

class ApiRequest : Function<Response<*>, String> {

    override fun apply(t: Response<*>): String {
        // An unsuccessful response is thrown as an HttpException, so no token is read from it.
        if (!t.isSuccessful()) {
            throw HttpException(t)
        }

        val tk = t.headers().get("token")
        // A missing header (null) and an empty value both fail here, so saveToken is only reached
        // with a real token.
        if (tk.isNullOrEmpty()) {
            throw RuntimeException("Token is empty")
        }

        saveToken(tk)
        return tk
    }

    fun saveToken(tk: String, postFlag: Boolean = true) {
        AccountPrefs.getInstance().apply {
            token = tk
            // The refresh time is four days after saving: a save at time T ms stores T +
            // 345600000.
            tokenRefreshTime = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(4)
        }

        if (postFlag) {
            postEnabled(false)
        }

        if (Logger.isLogEnabled()) {
            Logger.getDefault().debug("save tk")
        }

    }

    fun postEnabled(value: Boolean) {
        RxBus.instance.post(FlagHolder(value))
    }

}
