package xy.ixbero.vvlive.android.model

/**
 * Path 开始录制成功
 */
class PathHolder(val path: String)
