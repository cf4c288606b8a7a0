/*
 * Checks LabelEditLayout's inner EditText. The lelHint, lelInputType and lelShowEditText
 * attributes set its hint, input type and visibility. A layout built in code holds two children,
 * one of them the EditText, and that EditText is where typed text is read back from. The
 * ContextThemeWrapper supplies AppTheme, the theme the layout is built under.
 */
package ixbero.vvlive.android.view

import android.app.Application
import android.support.v7.view.ContextThemeWrapper
import android.text.InputType
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import xy.ixbero.vvlive.android.R

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LabelEditLayoutTest {

    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)

    @Test
    fun theLayoutAttributesReachTheEditText() {
        // Attribute values are given as strings, as in XML: the input type as its int value and
        // the show flag as "false".
        val attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.lelHint, "请输入手机号")
                .addAttribute(R.attr.lelInputType, InputType.TYPE_CLASS_PHONE.toString())
                .addAttribute(R.attr.lelShowEditText, "false")
                .build()
        val layout = LabelEditLayout(context, attrs)

        assertEquals("请输入手机号", layout.editView.hint.toString())
        assertEquals(InputType.TYPE_CLASS_PHONE, layout.editView.inputType)
        // lelShowEditText false makes the EditText INVISIBLE, which keeps its space, rather than
        // GONE.
        assertEquals(View.INVISIBLE, layout.editView.visibility)
    }

    @Test
    fun editTextIsWhatWasTyped() {
        val layout = LabelEditLayout(context)
        layout.editView.setText(" 13800000000 ")
        // The typed text, spaces included, comes back through editText; the assertion trims it
        // before comparing.
        assertEquals("13800000000", layout.editText.toString().trim())
        // Without lelInputType, the class part of the input type is plain text.
        assertEquals(InputType.TYPE_CLASS_TEXT, layout.editView.inputType and InputType.TYPE_MASK_CLASS)
    }

    @Test
    fun aLayoutMadeInCodeHoldsItsLabelAndEditText() {
        val layout = LabelEditLayout(context)
        assertEquals(2, layout.childCount)
        assertEquals(layout, layout.editView.parent)
    }
}
