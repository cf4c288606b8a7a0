package xy.ixbero.android.download

/**
 * Called on the thread reading the body, once per read; contentLength is -1 when the server sends
 * no length.
 */
interface ProgressListener {
    /**
     * update progress
     * @param bytesRead current read size
     * @param contentLength total size from the server
     * @param done if the read task has been completed
     */
    fun onProgress(bytesRead: Long, contentLength: Long, done: Boolean)
}
