/*
 * A Dagger module that holds an AddOrderContract.View and a base order id, and declares no
 * @Provides methods.
 */
package xy.ixbero.vvlive.android.di.provider

import dagger.Module
import xy.ixbero.vvlive.android.ui.order.AddOrderContract

@Module
class AddOrderModule(val view: AddOrderContract.View, val baseOrderId: String)
