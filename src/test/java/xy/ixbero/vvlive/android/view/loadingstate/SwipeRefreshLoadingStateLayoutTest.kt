/*
 * Robolectric tests of SwipeRefreshLoadingStateLayout under a plain Application. Each layout gets
 * a reloading listener that appends "empty" or "error" to retries, so a test can check which retry
 * callback a click reached and in what order. A state view counts as shown when its view's parent
 * is the layout and as removed when the parent is null.
 */
package xy.ixbero.vvlive.android.view.loadingstate

import android.app.Application
import android.support.v7.view.ContextThemeWrapper
import android.widget.TextView
import app.loadingstate.LoadingStateView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import xy.ixbero.vvlive.android.R

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SwipeRefreshLoadingStateLayoutTest {

    /**
     * The wrapper lets the layout and its state views resolve attributes of the app theme when
     * they are built.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
    /**
     * JUnit creates a new test instance for each test, so this list starts empty every time.
     */
    private val retries = ArrayList<String>()

    private fun layout(attrs: android.util.AttributeSet? = null) = SwipeRefreshLoadingStateLayout(context, attrs).apply {
        onReloadingListener = object : LoadingStateView.ReloadingListener {
            override fun onErrorRetry() {
                retries.add("error")
            }

            override fun onEmptyRetry() {
                retries.add("empty")
            }
        }
    }

    @Test
    fun onlyOneStateViewShowsAndItsClickAsksForItsRetry() {
        val layout = layout()

        layout.showEmptyView()
        assertSame(layout, layout.emptyView.view.parent)
        layout.emptyView.view.performClick()

        layout.showErrorView()
        // Showing the error view detaches the empty view, so at most one state view is attached.
        assertNull(layout.emptyView.view.parent)
        assertSame(layout, layout.errorView.view.parent)
        layout.errorView.view.performClick()

        // The order shows that each click fired its own retry callback.
        assertEquals(listOf("empty", "error"), retries)
    }

    @Test
    fun refreshingRemovesTheStateViews() {
        val layout = layout()
        layout.showErrorView()

        layout.isRefreshing = true
        assertNull(layout.errorView.view.parent)
        // An empty view requested while refreshing is still not attached after refreshing ends.
        layout.showEmptyView()
        layout.isRefreshing = false
        assertNull(layout.emptyView.view.parent)
    }

    @Test
    fun textsComeFromTheLayoutAttributes() {
        val attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.emptyText, "还没有动态")
                .addAttribute(R.attr.errorText, "加载失败")
                .build()
        val layout = layout(attrs)

        // textView is nullable; a null view gives the string "null", which fails the comparison.
        assertEquals("还没有动态", layout.emptyView.textView?.text.toString())
        assertEquals("加载失败", layout.errorView.textView?.text.toString())
        // With no attributes, the empty view falls back to sls__state_text in its
        // android.R.id.text1 view.
        assertEquals(context.getString(R.string.sls__state_text),
                layout(null).emptyView.view.findViewById<TextView>(android.R.id.text1).text.toString())
    }
}
