/*
 * Adapts a Kotlin no-argument function to Runnable, discarding its result.
 */
package xy.ixbero.vvlive.android.ui.chating

class Function0Runnable(private val function: Function0<*>) : Runnable {
    override fun run() {
        function.invoke()
    }
}
