package xy.ixbero.vvlive.android.model

/**
 * The call screen came to the foreground: MMServer shows the ongoing call notification.
 */
class LiveForegroundStartEvent
