package xy.ixbero.android.base.app

import android.app.Activity

/**
 * Single-method callback that receives the Activity being attached to.
 */
interface AttachListener {
    fun onAttach2(activity: Activity?)
}
