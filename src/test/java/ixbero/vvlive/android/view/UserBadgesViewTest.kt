/*
 * Checks that UserBadgesView.bindUser sets its children from a User's profile. The children are
 * the gender, important, officer, vip and realMan badges, built in that order. Each badge is
 * shown, hidden or given a different icon according to its fields. Users are parsed from JSON
 * through JsonUtils, and the same view is rebound to show that each badge resets.
 */
package ixbero.vvlive.android.view

import android.app.Application
import android.view.View
import android.widget.ImageView
import app.json.JsonUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.User

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UserBadgesViewTest {

    private val badges = UserBadgesView(RuntimeEnvironment.getApplication())
    // built in this order when no attribute turns one off
    private val gender get() = badges.getChildAt(0) as ImageView
    private val important get() = badges.getChildAt(1)
    private val officer get() = badges.getChildAt(2)
    private val vip get() = badges.getChildAt(3) as ImageView
    private val realMan get() = badges.getChildAt(4)

    /** Users come from the server's JSON; most of these fields have no public setter. */
    private fun user(json: String) = JsonUtils.fromJson("{$json}", User::class.java)!!

    @Test
    fun theBadgesFollowTheProfile() {
        // gender 0 shows ic_xingbie_nv; idvip 1 and realmanverify 1 show their badges; vipstatus 1
        // with viplevel 3 shows ic_vip_3.
        badges.bindUser(user(""""id":"200001","gender":0,"idvip":1,"vipstatus":1,"viplevel":3,"realmanverify":1"""))

        assertEquals(R.mipmap.ic_xingbie_nv, shadowOf(gender.drawable).createdFromResId)
        assertEquals(View.VISIBLE, important.visibility)
        assertEquals(R.mipmap.ic_vip_3, shadowOf(vip.drawable).createdFromResId)
        assertEquals(View.VISIBLE, vip.visibility)
        assertEquals(View.GONE, officer.visibility)
        assertEquals(View.VISIBLE, realMan.visibility)

        // The second user turns gender 1 into ic_xingbie_nan and vipstatus 0 into the ic_vip_3g
        // icon for the same level. The missing idvip and realmanverify hide the badges the first
        // user showed.
        badges.bindUser(user(""""id":"200002","gender":1,"vipstatus":0,"viplevel":3"""))
        assertEquals(R.mipmap.ic_xingbie_nan, shadowOf(gender.drawable).createdFromResId)
        assertEquals(R.mipmap.ic_vip_3g, shadowOf(vip.drawable).createdFromResId)
        assertEquals(View.GONE, important.visibility)
        assertEquals(View.GONE, realMan.visibility)
    }

    @Test
    fun noGenderAndNoVipLevelShowNoBadge() {
        // gender -1 and viplevel 0 hide those badges altogether.
        badges.bindUser(user(""""id":"200003","gender":-1,"viplevel":0"""))
        assertEquals(View.GONE, gender.visibility)
        assertEquals(View.GONE, vip.visibility)
    }

    @Test
    fun anOfficialAccountShowsTheOfficerInsteadOfTheVip() {
        // "10002" is PeerClassifier.SYSTEM, an official account, so the officer badge replaces the
        // VIP one even with vipstatus 1 and level 5.
        badges.bindUser(user(""""id":"10002","vipstatus":1,"viplevel":5"""))
        assertEquals(View.GONE, vip.visibility)
        assertEquals(View.VISIBLE, officer.visibility)
    }

    @Test
    fun noUserHidesEveryBadge() {
        // Null is accepted and leaves every child GONE.
        badges.bindUser(null)
        for (i in 0 until badges.childCount) {
            assertEquals(View.GONE, badges.getChildAt(i).visibility)
        }
    }
}
