package ixbero.vvlive.android.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.support.v4.view.ViewCompat
import android.util.AttributeSet
import android.view.View

/**
 * Draws an animated bars drawable over the whole view. The animation runs only while the view is
 * attached and visible.
 */
class VoiceMarkView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : View(context, attrs, defStyle) {

    private val avatarDrawable: AvatarView.BarsDrawable

    init {
        avatarDrawable = AvatarView.BarsDrawable(getContext().getApplicationContext())
        avatarDrawable.setShowBackground(true)
        // With this view as callback, the drawable's invalidations redraw this view.
        // verifyDrawable must accept it as well.
        avatarDrawable.callback = this
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Bounds follow the view's size at every layout.
        avatarDrawable.setBounds(0,0, width, height)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if(visibility == View.VISIBLE){
            avatarDrawable.start()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        avatarDrawable.stop()
    }

    /**
     * Starting only when attached keeps the animation from running before onAttachedToWindow. Any
     * non-visible value stops it.
     */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        if(visibility == View.VISIBLE) {
            if(ViewCompat.isAttachedToWindow(this)){
                avatarDrawable.start()
            }
        }else{
            avatarDrawable.stop()
        }
    }

    override fun verifyDrawable(who: Drawable?): Boolean {
        return super.verifyDrawable(who) || who == avatarDrawable
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if(visibility == View.VISIBLE) {
            avatarDrawable.draw(canvas)
        }
    }
}
