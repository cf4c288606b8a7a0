/*
 * Vendor dark-icon support per vendor: -1 unknown, 1 worked, 0 failed.
 */
package xy.ixbero.android.base.app

import java.util.concurrent.atomic.AtomicInteger

internal object DarkModeState {
    val meizuSupport: AtomicInteger =
        AtomicInteger(-1)

    val miuiSupport: AtomicInteger =
        AtomicInteger(-1)
}
