package xy.ixbero.vvlive.android.model

/**
 * 录制结束拷贝完成
 */
class PathPairHolder(private val path: String, val originPath: String)
