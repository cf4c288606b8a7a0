/*
 * Checks that CenterBoxLayout stacks its children vertically and shifts the stack so that its
 * middle meets the middle of an 800 px tall box. Each test attaches the box through show and only
 * then reads the children's top and bottom. The last test adds a child after the first layout, to
 * show that the stack is centred again.
 */
package ixbero.vvlive.android.view

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.support.v7.widget.LinearLayoutCompat
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CenterBoxLayoutTest {

    private val context = RuntimeEnvironment.getApplication()

    /** Shows the box 400 x 800 in a window, and runs the layout passes and the work they post. */
    private fun show(box: CenterBoxLayout) {
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(box, ViewGroup.LayoutParams(400, 800))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theChildrenEndUpCentredOnTheVerticalAxis() {
        val box = CenterBoxLayout(context)
        val child = View(context)
        box.addView(child, LinearLayoutCompat.LayoutParams(400, 200))

        show(box)

        assertEquals(LinearLayoutCompat.VERTICAL, box.orientation)
        // A 200 px child in an 800 px box starts at (800 - 200) / 2 = 300 and ends at 500.
        assertEquals(300, child.top)
        assertEquals(500, child.bottom)
    }

    @Test
    fun aGoneLastChildDoesNotCount() {
        val box = CenterBoxLayout(context)
        val shown = View(context)
        box.addView(shown, LinearLayoutCompat.LayoutParams(400, 400))
        // The GONE child is left out of the height, so only 400 px are centred: (800 - 400) / 2 =
        // 200.
        box.addView(View(context).apply { visibility = View.GONE }, LinearLayoutCompat.LayoutParams(400, 200))

        show(box)

        assertEquals(200, shown.top)
    }

    @Test
    fun aChildAddedLaterIsCentredWithTheOthers() {
        val box = CenterBoxLayout(context)
        val first = View(context)
        box.addView(first, LinearLayoutCompat.LayoutParams(400, 200))
        show(box)

        val second = View(context)
        box.addView(second, LinearLayoutCompat.LayoutParams(400, 200))
        // Adding a child after the first layout needs another looper drain before the new
        // positions show.
        shadowOf(Looper.getMainLooper()).idle()

        // Two 200 px children total 400 px, so the stack runs from 200 to 600 and the first child
        // moves up from 300.
        assertEquals(200, first.top)
        assertEquals(600, second.bottom)
    }
}
