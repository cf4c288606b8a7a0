package xy.ixbero.vvlive.android.service

/**
 * Read-only app status; LiveEventBridge checks isEnabled before sending the user to the login
 * screen.
 */
interface StatusProvider {

    val isEnabled: Boolean
    val isActive: Boolean
    val startTime: Long
}
