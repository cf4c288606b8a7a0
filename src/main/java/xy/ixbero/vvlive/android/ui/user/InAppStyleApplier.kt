/*
 * Maps style resource ids to objects that set a TextView's text color and background, registering
 * both styles once when the object is first used. applyStyle looks up the id and does nothing for
 * an unregistered one. Each style skips a view whose tag already holds its own id, and writes that
 * tag after restyling.
 */
package xy.ixbero.vvlive.android.ui.user

import android.util.SparseArray
import android.view.View
import android.widget.TextView
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.textColor
import xy.ixbero.vvlive.android.R

object InAppStyleApplier {

  /**
   * Keyed by style resource id; registering another style with the same id replaces the earlier
   * one.
   */
  private val styles = SparseArray<AppliedStyle>(8)

  init {
    styles.register(GrayButtonStyle())
    styles.register(RedButtonStyle())
  }

  fun applyStyle(view: View, style: Int) {
    styles.get(style)?.applyTo(view)
  }

  private fun SparseArray<AppliedStyle>.register(style: AppliedStyle) {
    put(style.styleRes, style)
  }

  private abstract class AppliedStyle(val styleRes: Int) {

    /**
     * Returns true only when it changed the view; false for a non-TextView or a view already
     * carrying this style.
     */
    abstract fun applyTo(view: View): Boolean

    // The view's tag records the style last applied to it
    fun isApplied(view: View): Boolean {
      // The inner return exits isApplied directly; an untagged view yields false.
      return view.getTag(R.id.applied_style)?.let {
        return it == styleRes
      } ?: false
    }

    fun markApplied(view: View) {
      view.setTag(R.id.applied_style, styleRes)
    }
  }

  private class RedButtonStyle : AppliedStyle(R.style.MjButton_InApp_Cycle_Red) {

    override fun applyTo(view: View): Boolean {
      if (!isApplied(view) && view is TextView) {
        view.textColor = 0xFFE53935.toInt()
        view.backgroundResource = R.drawable.bg_button_bound_red
        // markApplied returns Unit, so let turns it into true once the tag is written.
        return markApplied(view).let { true }
      }
      return false
    }
  }

  private class GrayButtonStyle : AppliedStyle(R.style.MjButton_InApp_Cycle_Gray) {

    override fun applyTo(view: View): Boolean {
      if (!isApplied(view) && view is TextView) {
        view.textColor = 0xFFA8A8A8.toInt()
        view.backgroundResource = R.drawable.bg_button_bound_gray
        return markApplied(view).let { true }
      }
      return false
    }
  }
}
