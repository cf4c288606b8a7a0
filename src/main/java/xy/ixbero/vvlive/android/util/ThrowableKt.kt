package xy.ixbero.vvlive.android.util

import d.h
import xy.ixbero.vvlive.android.api.ApiException

/**
 * 获取异常对应的错误码
 */
fun getErrorCode(e: Throwable): Int = when(e) {
    is ApiException -> e.error.code
    is h -> e.a()
    else -> -1
}

fun getErrorMessage(e: Throwable): String {
    val code = getErrorCode(e)
    return if (code != -1) code.toString() else ""
}
