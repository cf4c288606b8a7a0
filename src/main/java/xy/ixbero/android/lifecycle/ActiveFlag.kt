/*
 * Holds a flag that start sets and stop clears; repeated calls leave it unchanged.
 */
package xy.ixbero.android.lifecycle

open class ActiveFlag : Startable {

    private var active: Boolean = false

    private var startCount: Int = 0

    fun isActive(): Boolean = active

    override fun start() {
        startCount++
        active = true
    }

    override fun stop() {
        active = false
    }
}
