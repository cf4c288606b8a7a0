/*
 * Each companion helper records a report type, the target object and its id in the shared
 * ObjectCache under the keys "reportType", "reportTarget" and "targetId", and then starts
 * ReportActivity. The activity hosts a ReportFragment. The Intent carries no extras, so the cache
 * is the only channel shown for the report data. A later call overwrites the same three keys.
 */
package xy.ixbero.vvlive.android.ui.user

import android.content.Context
import android.content.Intent
import xy.ixbero.android.base.app.SingleFragmentActivity
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.model2.Moment
import xy.ixbero.vvlive.android.model2.Post
import xy.ixbero.vvlive.android.model2.ServiceItem
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.enums.Room

class ReportActivity : SingleFragmentActivity() {

    override fun createFragment(): ReportFragment = ReportFragment()

    /**
     * All five helpers follow one pattern and differ only in the type string and the target.
     */
    companion object ReportCompanion {

        fun startUserReport(context: Context, user: User) {
            val cache = ObjectCache.getInstance()
            cache.put("reportType", "user")
            cache.put("reportTarget", user)
            cache.put("targetId", user.id)
            // The activity is started from the supplied context with a plain explicit Intent.
            context.startActivity(Intent(context, ReportActivity::class.java))
        }

        fun startTalentReport(context: Context, talent: ServiceItem) {
            val cache = ObjectCache.getInstance()
            cache.put("reportType", "service")
            cache.put("reportTarget", talent)
            cache.put("targetId", talent.id)
            context.startActivity(Intent(context, ReportActivity::class.java))
        }

        fun startRoomReport(context: Context, room: Room) {
            val cache = ObjectCache.getInstance()
            cache.put("reportType", "liveroom")
            cache.put("reportTarget", room)
            cache.put("targetId", room.id)
            context.startActivity(Intent(context, ReportActivity::class.java))
        }

        fun startFlowReport(context: Context, flow: Post) {
            val cache = ObjectCache.getInstance()
            cache.put("reportType", "post")
            cache.put("reportTarget", flow)
            cache.put("targetId", flow.id)
            context.startActivity(Intent(context, ReportActivity::class.java))
        }

        fun startCommentReport(context: Context, comment: Moment) {
            val cache = ObjectCache.getInstance()
            cache.put("reportType", "comment")
            cache.put("reportTarget", comment)
            cache.put("targetId", comment.id)
            context.startActivity(Intent(context, ReportActivity::class.java))
        }
    }
}
