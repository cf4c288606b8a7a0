package xy.ixbero.vvlive.android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Opens the intent's screen, runs check on it (by default: it shows content), then pauses, stops and
 * destroys it; any failure is reported under the screen's name.
 */
fun openAndClose(intent: Intent, prepare: () -> Unit = {}, check: (Activity) -> Unit = ::assertShowsContent) {
    try {
        prepare()
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
        shadowOf(Looper.getMainLooper()).idle()
        check(controller.get())
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    } catch (e: Throwable) {
        throw AssertionError(intent.component!!.shortClassName + " " + intent.extras, e)
    }
}

fun assertShowsContent(screen: Activity) =
        assertTrue(screen.javaClass.simpleName, screen.findViewById<ViewGroup>(android.R.id.content).childCount > 0)
