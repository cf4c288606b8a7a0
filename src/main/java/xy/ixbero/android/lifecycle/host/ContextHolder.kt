/*
 * Exposes a Context that may be null, so callers must check it.
 */
package xy.ixbero.android.lifecycle.host

import android.content.Context

interface ContextHolder {
    fun getContext(): Context?
}
