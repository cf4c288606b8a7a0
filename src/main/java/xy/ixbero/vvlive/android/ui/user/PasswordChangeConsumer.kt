/*
 * Stores the token from a successful password change through ApiRequest, as the fragment's
 * doOnSuccess step.
 */
package xy.ixbero.vvlive.android.ui.user

import io.reactivex.functions.Consumer
import xy.ixbero.vvlive.android.auth.ApiRequest
import xy.ixbero.vvlive.android.account.TokenBase

object PasswordChangeConsumer : Consumer<TokenBase> {
    override fun accept(token: TokenBase) {
        ApiRequest().saveToken(token.token)
    }
}
