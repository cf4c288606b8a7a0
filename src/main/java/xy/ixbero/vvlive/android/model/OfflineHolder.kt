package xy.ixbero.vvlive.android.model

/**
 * 被强制下线 (the IM account logged in elsewhere); carries the offline uri.
 */
class OfflineHolder(val uri: String)
