/*
 * Robolectric tests of HolderPagerAdapter on NoDragPagerLayout. Each Page counts its createView
 * calls and logs "bind" and "detach" with its name into the shared events list. The tests can then
 * check how many views were built and the exact lifecycle order as the current item changes or the
 * adapter is removed.
 */
package xy.ixbero.vvlive.android.view.pager

import android.app.Application
import android.view.View
import android.view.ViewGroup
import ixbero.vvlive.android.view.NoDragPagerLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HolderPagerAdapterTest {

    private val context = RuntimeEnvironment.getApplication()
    private val events = ArrayList<String>()

    /**
     * Declared inner so that it can append to the test's events list.
     */
    private inner class Page(val name: String) : PageHolder() {
        var created = 0

        override fun createView(container: ViewGroup): View {
            created++
            return View(container.context)
        }

        override fun bind() {
            events.add("bind $name")
        }

        override fun onDetach() {
            events.add("detach $name")
        }
    }

    @Test
    fun thePagerShowsOnePageAtATimeAndReusesItsView() {
        val first = Page("a")
        val second = Page("b")
        val pager = NoDragPagerLayout(context)
        pager.adapter = HolderPagerAdapter(context, listOf(first, second))

        pager.setCurrentItem(0)
        // Kept so the test can later show that returning to page 0 reuses this view instead of
        // building a new one.
        val firstView = pager.getChildAt(0)
        pager.setCurrentItem(1)
        assertEquals(1, pager.childCount)
        assertSame(second.getItemView(), pager.getChildAt(0))
        pager.setCurrentItem(0)

        assertEquals(1, pager.childCount)
        assertSame(firstView, pager.getChildAt(0))
        // Page a was shown twice but built once, so its view is kept between visits.
        assertEquals(1, first.created)
        // Each switch detaches the old page before binding the new one.
        assertEquals(listOf("bind a", "detach a", "bind b", "detach b", "bind a"), events)
    }

    @Test
    fun changingTheAdapterRemovesTheShownPage() {
        val page = Page("a")
        val pager = NoDragPagerLayout(context)
        pager.adapter = HolderPagerAdapter(context, listOf(page))
        pager.setCurrentItem(0)

        // Clearing the adapter removes the shown page's view and calls its onDetach.
        pager.adapter = null
        assertEquals(0, pager.childCount)
        assertEquals(listOf("bind a", "detach a"), events)
    }
}
