/*
 * Shows the flow of one user taken from ObjectCache under "user". It filters the presenter by that
 * user's id and titles the page with the nickname before the first load.
 */
package xy.ixbero.vvlive.android.ui.flow

import android.os.Bundle
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.stat.StatTracker

class UserFlowFragment : AbsFlowingFragment() {

    private var user: User? = null

    override val isListenBus: Boolean
        get() = true

    override fun prepareActivity(data: Bundle?) {
        super.prepareActivity(data)
        val cachedUser = ObjectCache.getInstance().get("user") as? User
        // Without a cached user the activity is finished and user stays null, so onActivityReady
        // skips the filter and the title.
        if (cachedUser == null) {
            activity?.finish()
        } else {
            user = cachedUser
            showFollow = true
        }
    }

    override fun onActivityReady(data: Bundle?) {
        super.onActivityReady(data)
        StatTracker.trackFlowAccess("user")
        user?.run {
            presenter.updateFilter("people", null, id)
            setTitle("${nickname}的动态")
        }
        presenter.load(true)
    }

}
