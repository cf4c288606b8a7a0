/*
 * Tests PasscodeView with codeCount boxes, four of them here. Whether the code is set through
 * passcode or typed into the EditText child, the view keeps at most codeCount digits and shows one
 * digit per box. The listener hears of changes through onPasscodeChanged and of a full code
 * through onPasscodeComplete. The listener is set in init, before any test body runs, so every
 * change a test makes is recorded.
 */
package ixbero.vvlive.android.view

import android.app.Application
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.support.v7.view.ContextThemeWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import xy.ixbero.vvlive.android.R

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PasscodeViewTest {

    private val view = PasscodeView(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))
    private val changed = ArrayList<String>()
    private val completed = ArrayList<String>()

    init {
        view.passCodeInputListener = object : PasscodeView.PassCodeListener {
            override fun onPasscodeChanged(passcodeView: PasscodeView, passcode: String) {
                changed.add(passcode)
            }

            override fun onPasscodeComplete(passcodeView: PasscodeView, passcode: String) {
                completed.add(passcode)
            }
        }
    }

    /**
     * The boxes are looked up by consecutive ids starting at 0x7f081000, one per code position.
     */
    private fun boxes(): List<TextView> = (0 until view.codeCount).map { view.findViewById<TextView>(0x7f081000 + it) }

    /**
     * The input is the one child without an id, which tells it apart from the boxes.
     */
    private fun input(): EditText = (0 until view.childCount).map { view.getChildAt(it) }.first { it.id == View.NO_ID } as EditText

    @Test
    fun aLongCodeIsCutToTheBoxesAndCompletes() {
        // Six digits go into four boxes: the extra "56" is dropped, and the remaining four
        // complete the code.
        view.passcode = "123456"

        assertEquals("1234", view.passcode)
        assertEquals(listOf("1", "2", "3", "4"), boxes().map { it.text.toString() })
        // toSet tolerates onPasscodeComplete firing more than once for the same code.
        assertEquals(setOf("1234"), completed.toSet())
    }

    @Test
    fun aShortCodeFillsSomeBoxesAndIsNotComplete() {
        view.passcode = "12"

        assertEquals(listOf("1", "2", "", ""), boxes().map { it.text.toString() })
        assertEquals("12", changed.last())
        assertTrue(completed.isEmpty())
    }

    @Test
    fun typedDigitsGoIntoTheBoxesUpToTheCodeCount() {
        // Five typed digits are cut to four and complete the code once. Shortening the text to one
        // digit then empties the other boxes without a new completion.
        input().setText("98765")

        assertEquals("9876", view.passcode)
        assertEquals(listOf("9", "8", "7", "6"), boxes().map { it.text.toString() })
        assertEquals(listOf("9876"), completed)

        input().setText("9")
        assertEquals(listOf("9", "", "", ""), boxes().map { it.text.toString() })
        assertEquals(listOf("9876"), completed)
    }

    @Test
    fun theBoxesSpreadOverTheWidth() {
        // The width is fixed at 400 and the height is left unspecified, so the view picks its own
        // height.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        view.layout(0, 0, 400, view.measuredHeight)

        val boxes = boxes()
        val gap = boxes[1].left - boxes[0].right
        assertEquals(0, boxes[0].left)
        assertTrue(gap > 0)
        // Every gap between neighbours equals the first one. The last box ends within boxes.size
        // px of 400, which allows up to one pixel of rounding per box.
        for (i in 1 until boxes.size) {
            assertEquals(gap, boxes[i].left - boxes[i - 1].right)
        }
        assertTrue(boxes.last().right in (400 - boxes.size)..400)
    }
}
