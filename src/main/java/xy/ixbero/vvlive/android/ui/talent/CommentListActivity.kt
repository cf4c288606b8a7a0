/*
 * Hosts the comment list screen, allowing launch only when ObjectCache holds a ServiceItem under
 * "talent". In that case it builds the comment Dagger component and injects the fragment before
 * launch proceeds. The lazy fragment makes injection and createFragment share one instance.
 */
package xy.ixbero.vvlive.android.ui.talent

import xy.ixbero.android.base.app.SingleFragmentActivity
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.component.CommentListComponent
import xy.ixbero.vvlive.android.di.provider.TalentDetailModule
import xy.ixbero.vvlive.android.model2.ServiceItem
import xy.ixbero.vvlive.android.service.AppComponentHolder

class CommentListActivity : SingleFragmentActivity() {

    /**
     * Injection in checkLaunchAllowed and createFragment must see the same object, or the shown
     * fragment would have no presenter.
     */
    private val listFragmentLazy = lazy { CommentListFragment() }

    override fun createFragment(): CommentListFragment = findListFragment()

    override fun checkLaunchAllowed(): Boolean {
        val talent = ObjectCache.getInstance().get("talent")
        if (talent is ServiceItem) {
            CommentListComponent.builder()
                    .talentDetailModule(TalentDetailModule(findListFragment(), talent))
                    .appComponent(AppComponentHolder.appc)
                    .build()
                    .inject(findListFragment())
            return super.checkLaunchAllowed()
        }
        return false
    }

    private fun findListFragment(): CommentListFragment {
        return listFragmentLazy.value
    }

}
