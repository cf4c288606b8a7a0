/*
 * Hosts a single UserInfoFragment under a transparent status bar and an action bar whose white
 * background starts fully transparent. start puts the user into ObjectCache under the key "user"
 * before it launches the activity. setTitleBarAlpha lets a caller fade the bar in. It applies the
 * same alpha to the bar drawable and, on Lollipop and newer, to the white status bar colour, and
 * it swaps the back icon at the halfway point. Dagger injection runs before super.onCreate, so
 * fragmentInjector is ready for any fragment that is created or restored.
 */
package xy.ixbero.vvlive.android.ui.user.info

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import dagger.android.AndroidInjection
import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.support.HasSupportFragmentInjector
import javax.inject.Inject
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.withAlpha
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.base.app.SingleFragmentActivity
import xy.ixbero.android.base.app.setStatusBarTransparent
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.User

class UserInfoActivity : SingleFragmentActivity(), HasSupportFragmentInjector {
    companion object {

        fun start(context: Context, user: User) {
            val intent = context.intentFor<UserInfoActivity>()
            // A context that is not an Activity cannot start an activity without
            // FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // The user reaches the activity through the object cache, not the intent.
            ObjectCache.getInstance().put("user", user)
            context.startActivity(intent)
        }

    }

    override fun createFragment(): LazyFragment = createFragment8()

    @Inject
    lateinit var fragmentInjector: DispatchingAndroidInjector<Fragment>
    override fun supportFragmentInjector(): AndroidInjector<Fragment> = fragmentInjector
    override fun isResumeEnabled(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come before super.onCreate, which may restore fragments that ask
        // supportFragmentInjector for injection.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        setStatusBarTransparent()
        val actionBar = supportActionBar
        if (actionBar != null) {
            titleBarColor = ColorDrawable(ContextCompat.getColor(this, R.color.white))
            // Alpha 0 leaves the bar invisible over the content until setTitleBarAlpha raises it.
            titleBarColor.alpha = 0
            actionBar.setBackgroundDrawable(titleBarColor)
            actionBar.setHomeAsUpIndicator(R.mipmap.icon_back_w)
            actionBar.setDisplayShowTitleEnabled(false)
        }
    }

    /**
     * Requires that onCreate found an action bar, since only then is titleBarColor set. Alpha is
     * on the 0–255 scale.
     */
    fun setTitleBarAlpha(alpha: Int) {
        titleBarColor.alpha = alpha
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.WHITE.withAlpha(alpha)
        }
        supportActionBar?.let {
            // The white background is mostly opaque above 127, so the dark back icon is used. For
            // example, 200 gives icon_back and 100 keeps the white icon_back_w.
            if (alpha > 127) {
                it.setHomeAsUpIndicator(R.mipmap.icon_back)
            } else {
                it.setHomeAsUpIndicator(R.mipmap.icon_back_w)
            }
        }
    }

    private lateinit var titleBarColor: ColorDrawable

    fun createFragment8(): UserInfoFragment {
        return UserInfoFragment()
    }
}
