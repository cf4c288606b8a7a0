/*
 * Maps a throwable to a numeric error code, using -1 for unknown types, and to display text.
 */
package xy.ixbero.vvlive.android.util

import retrofit2.HttpException
import xy.ixbero.vvlive.android.auth.ApiException

/**
 * 获取异常对应的错误码
 */
fun getErrorCode(e: Throwable): Int = when(e) {
    is ApiException -> e.error.errcode
    is HttpException -> e.code()
    else -> -1
}

fun getErrorMessage(e: Throwable): String {
    val code = getErrorCode(e)
    // Unknown errors give an empty string instead of "-1".
    return if (code != -1) code.toString() else ""
}
