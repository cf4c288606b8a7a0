package xy.ixbero.android.base.app

import android.app.Activity

/**
 * Single-method callback that the host Activity calls from its onDestroy, with itself.
 */
interface AttachListener {
    fun onHostDestroy(activity: Activity?)
}
