/*
 * Uses an ActiveFlag so that onStart and onStop run only on real transitions. Repeated start calls
 * run onStart once, and stop before start does nothing. onStop runs while the flag still reads
 * active.
 */
package xy.ixbero.android.lifecycle

abstract class OnceStartable : Startable {
    private val flag = ActiveFlag()

    override fun start() {
        if (!flag.isActive()) {
            flag.start()
            onStart()
        }
    }

    override fun stop() {
        if (flag.isActive()) {
            onStop()
            flag.stop()
        }
    }

    protected abstract fun onStart()

    protected abstract fun onStop()
}
