package xy.ixbero.android.arch.lifecycle.host

/**
 * A host whose running work can be closed from outside (its implementer ends its screen).
 */
interface Cancellable {
    fun close()
}
