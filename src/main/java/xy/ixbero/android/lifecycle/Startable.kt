/*
 * Contract for components that can be started and later stopped.
 */
package xy.ixbero.android.lifecycle

interface Startable {
    fun start()
    fun stop()
}
