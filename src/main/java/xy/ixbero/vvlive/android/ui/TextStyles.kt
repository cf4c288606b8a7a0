/*
 * Holds reusable styling functions applied to TextViews built with Anko.
 */
package xy.ixbero.vvlive.android.ui

import com.base.ui.util.DensityUtil
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textColor

object TextStyles {
    /**
     * White 15sp text on one line; it returns the same view it changes, so it can be applied
     * inline while building a layout.
     */
    val singleLineStyle: (TextView) -> TextView = { v ->
        v.textColor = Color.WHITE
        v.textSize = 15f
        v.maxLines = 1
        v
    }

    private val smallStyle: (TextView) -> TextView = { v ->
        v.textColor = Color.WHITE
        v.textSize = 9f
        v.gravity = Gravity.CENTER_VERTICAL
        v.leftPadding = DensityUtil.dp(2)
        v.rightPadding = DensityUtil.dp(4)
        v
    }
}
