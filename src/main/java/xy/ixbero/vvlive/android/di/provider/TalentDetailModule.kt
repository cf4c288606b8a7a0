/*
 * A Dagger module that carries a TalentListContract.View2 and its ServiceItem, with no @Provides
 * methods.
 */
package xy.ixbero.vvlive.android.di.provider

import dagger.Module
import xy.ixbero.vvlive.android.model2.ServiceItem
import xy.ixbero.vvlive.android.ui.talent.TalentListContract

@Module
class TalentDetailModule(
        val view: TalentListContract.View2,
        val talent: ServiceItem
) {
    /**
     * Recomputed on each read and returns talent.id.
     */
    val talentName: String
        get() = talent.id
}
