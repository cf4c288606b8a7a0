/*
 * Warns with the throwable's text only when logging is enabled; a null throwable passes null.
 */
package xy.ixbero.vvlive.android.ui.chating

import xy.ixbero.android.util.Logger

object ReceiveErrorLogger : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        if (Logger.isLogEnabled()) Logger.getDefault().warn(e?.toString())
    }
}
