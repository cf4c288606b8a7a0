/*
 * Checks ViewStateSwitcher on a Robolectric ImageView and a plain View, reading through
 * Robolectric shadows which drawable resource ends up shown. When the third constructor argument
 * is true, the state sets the ImageView's image. When it is false, setActive sets the view's
 * background from the first two entries of the states array.
 */
package ixbero.vvlive.android.view

import android.app.Application
import android.view.View
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import xy.ixbero.vvlive.android.R

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ViewStateSwitcherTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Three resource ids, so the valid states run from 0 to 2.
     */
    private val states = intArrayOf(R.mipmap.ic_vip_0, R.mipmap.ic_vip_shenf, R.mipmap.ic_mute)

    @Test
    fun statesOutOfRangeAreClampedAndShownAsTheImage() {
        val image = ImageView(context)
        val switcher = ViewStateSwitcher(image, states, true)

        // 5 is above the last index 2, so it is clamped to 2 and ic_mute, states[2], is shown; -1
        // below is clamped to 0 and shows states[0].
        switcher.setState(5)
        assertEquals(2, switcher.curState)
        assertEquals(R.mipmap.ic_mute, shadowOf(image.drawable).createdFromResId)

        switcher.setState(-1)
        assertEquals(0, switcher.curState)
        assertEquals(R.mipmap.ic_vip_0, shadowOf(image.drawable).createdFromResId)
    }

    @Test
    fun activeAndInactivePickTheFirstTwoBackgrounds() {
        // The host starts disabled so the last assertion can show that setActive changes only the
        // background, not the enabled flag.
        val host = View(context).apply { isEnabled = false }
        val switcher = ViewStateSwitcher(host, states, false)

        switcher.setActive(false)
        // Inactive shows states[1] and active shows states[0].
        assertEquals(R.mipmap.ic_vip_shenf, shadowOf(host.background).createdFromResId)
        switcher.setActive(true)
        assertEquals(R.mipmap.ic_vip_0, shadowOf(host.background).createdFromResId)
        assertFalse(host.isEnabled)
    }
}
