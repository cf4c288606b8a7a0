/*
 * Supplies BossView's crown drawable on demand; the !! throws if ContextCompat returns no drawable
 * for the resource.
 */
package xy.ixbero.vvlive.android.view.chat

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import xy.ixbero.vvlive.android.R

internal class KingFlagDrawableProvider(private val context: Context) : () -> Drawable {
    override fun invoke(): Drawable = ContextCompat.getDrawable(context, R.mipmap.ic_king_flag)!!
}
