/*
 * Starts the talent application screen for a Category passed through ObjectCache under
 * "talentType", finishing at once if none is there. With a Category present, the fragment is shown
 * first and then the media and storage permissions are requested. The activity closes if they are
 * refused. The fragment comes from FragmentFactory, which also constructs a presenter for it.
 */
package xy.ixbero.vvlive.android.ui.user

import android.os.Bundle
import android.support.v4.app.Fragment
import com.tbruyelle.rxpermissions2.RxPermissions
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.model2.Category

class TalentApplyActivity : SingleFragmentActivity() {

    /**
     * Created once, on first access in showFragment, so later calls reuse the same fragment.
     */
    private val applyFragment: TalentApplyFragment by lazy { FragmentFactory.createFragment() }
    private lateinit var type: Category

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val type: Category? = ObjectCache.getInstance().get("talentType") as? Category
        if (type == null) {
            // Returning here skips showFragment and the permission request, which would otherwise
            // read the uninitialised lateinit type.
            finish()
            return
        }
        this.type = type
        showFragment()
        requestPermissions {
            if (!it) {
                tip("没有授权，无法使用")
                finish()
            }
        }
    }

    override
    fun handleFragmentBack(current: Fragment): Boolean {
        return false
    }

    fun showFragment() {
        // Writes the validated Category back under the same key before the fragment transaction.
        ObjectCache.getInstance().put("talentType", type)
        supportFragmentManager.beginTransaction()
                .replace(contentId, applyFragment)
                .commitAllowingStateLoss()
    }

    fun requestPermissions(onResult: (Boolean) -> Unit) {
        // RxPermissions emits true only when every listed permission is granted, so one refusal
        // triggers the tip and finish.
        RxPermissions(this).request("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.CAMERA",
                "android.permission.RECORD_AUDIO",
                "android.permission.WAKE_LOCK",
                "android.permission.MODIFY_AUDIO_SETTINGS")
                .subscribeBy { granted -> onResult.invoke(granted) }
    }

    object FragmentFactory {
        fun createFragment(): TalentApplyFragment {
            // A TalentApplyPresenter is constructed with the new fragment before it is returned.
            return TalentApplyFragment().apply {
                TalentApplyPresenter(this)
            }
        }
    }
}
