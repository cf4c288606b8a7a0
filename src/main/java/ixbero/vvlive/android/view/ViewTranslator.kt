/*
 * Exposes a view's float translations as integer properties; DefaultViewTranslator truncates on
 * read, so 2.7f reads as 2, and converts back to float on write.
 */
package ixbero.vvlive.android.view

import android.view.View

abstract class ViewTranslator(val view: View) {
    abstract var translationX2: Int
    abstract var translationY2: Int

    class DefaultViewTranslator(view: View) : ViewTranslator(view) {
        override var translationX2: Int
            get() = view.translationX.toInt()
            set(value) {
                view.translationX = value.toFloat()
            }
        override var translationY2: Int
            get() = view.translationY.toInt()
            set(value) {
                view.translationY = value.toFloat()
            }
    }
}
