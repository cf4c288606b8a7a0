/*
 * Declares a single inject method that takes an AddOrderFragment and returns nothing.
 */
package xy.ixbero.vvlive.android.component

import xy.ixbero.vvlive.android.ui.order.AddOrderFragment

interface AddOrderFragmentInjector {
    fun inject(fragment: AddOrderFragment)
}
