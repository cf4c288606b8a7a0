/*
 * Carries a parsed ApiError as an unchecked exception with its cause.
 */
package xy.ixbero.vvlive.android.auth

class ApiException(val error: ApiError, cause: Throwable) : RuntimeException(cause)
