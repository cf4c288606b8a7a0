/*
 * A Dagger module that holds a SearchContract.SearchView and declares no @Provides methods.
 */
package xy.ixbero.vvlive.android.di.provider

import dagger.Module
import xy.ixbero.vvlive.android.ui.SearchContract

@Module
class ViewModule(val view: SearchContract.SearchView)
