/*
 * Shows an AvatarView.BarsDrawable that fills the whole view, and runs it only while the view is
 * both attached and visible. Attach, detach and setVisibility each start or stop it. onLayout
 * resizes its bounds, and onDraw paints it.
 */
package ixbero.vvlive.android.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.support.v4.view.ViewCompat
import android.util.AttributeSet
import android.view.View

class VoiceMarkView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : View(context, attrs, defStyle) {

    private val barsDrawable: AvatarView.BarsDrawable

    init {
        barsDrawable = AvatarView.BarsDrawable(getContext().getApplicationContext())
        barsDrawable.setShowBackground(true)
        // The callback together with verifyDrawable lets the drawable's invalidations redraw this
        // view.
        barsDrawable.callback = this
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Bounds track the view size on every layout pass.
        barsDrawable.setBounds(0,0, width, height)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Starting needs both conditions: setVisibility checks attachment and this checks
        // visibility, so either order of events starts the drawable once both hold.
        if(visibility == View.VISIBLE){
            barsDrawable.start()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        barsDrawable.stop()
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        if(visibility == View.VISIBLE) {
            if(ViewCompat.isAttachedToWindow(this)){
                barsDrawable.start()
            }
        }else{
            // Any non-visible state stops it, even while the view stays attached.
            barsDrawable.stop()
        }
    }

    override fun verifyDrawable(who: Drawable?): Boolean {
        return super.verifyDrawable(who) || who == barsDrawable
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if(visibility == View.VISIBLE) {
            barsDrawable.draw(canvas)
        }
    }
}
