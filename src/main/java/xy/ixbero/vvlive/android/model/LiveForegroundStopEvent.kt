package xy.ixbero.vvlive.android.model

/**
 * The call screen left the foreground: MMServer removes the ongoing call notification.
 */
class LiveForegroundStopEvent
