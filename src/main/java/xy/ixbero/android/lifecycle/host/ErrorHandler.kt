package xy.ixbero.android.lifecycle.host

interface ErrorHandler {
    fun onError(local: Boolean, error: Throwable?)

    fun onLoadStart()
}
