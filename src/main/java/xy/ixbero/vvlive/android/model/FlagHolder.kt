package xy.ixbero.vvlive.android.model

/**
 * Boolean
 */
class FlagHolder(val enabled: Boolean = false)
