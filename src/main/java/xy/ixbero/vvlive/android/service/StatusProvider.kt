package xy.ixbero.vvlive.android.service

/**
 * Read-only app status; LiveEventBridge checks hasActivities before sending the user to the login
 * screen.
 */
interface StatusProvider {

    val hasActivities: Boolean
    val isChatResumed: Boolean
    val lastExitTime: Long
}
