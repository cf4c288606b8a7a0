/*
 * A Lottie animation view that reports each composition it is given: setComposition first hands
 * the composition to the base view, then passes it to onCallback if one is set.
 */
package ixbero.vvlive.android.view

import android.content.Context
import android.util.AttributeSet
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieComposition

class CompositionAnimationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LottieAnimationView(context, attrs, defStyle) {

    interface OnCompositionListener {
        fun onComposition(composition: LottieComposition)
    }

    var onCallback: OnCompositionListener? = null

    override fun setComposition(composition: LottieComposition) {
        super.setComposition(composition)
        onCallback?.onComposition(composition)
    }
}
