/*
 * Hosts a PersonLiteModifyFragment paired with a UserInfoPresenter. On creation it requests
 * storage, camera, audio, wake-lock and audio-settings permissions through RxPermissions.
 * Requesting several permissions at once emits a single boolean that is true only when all of them
 * are granted. A false result shows a tip and finishes the activity.
 */
package xy.ixbero.vvlive.android.ui.user

import android.Manifest
import android.os.Bundle
import com.tbruyelle.rxpermissions2.RxPermissions
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.base.app.SingleFragmentActivity
import xy.ixbero.android.rx.subscribeBy

class PersonLiteActivity : SingleFragmentActivity() {

    override fun createFragment(): LazyFragment = createModifyFragment()

    /**
     * The presenter is constructed with the fragment and not stored here, so any link between the
     * two is made inside that constructor.
     */
    fun createModifyFragment() = PersonLiteModifyFragment().also { fragment ->
        UserInfoPresenter(fragment)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The callback runs only after the user answers the prompts, so the fragment may already
        // be showing when a denial finishes the activity.
        requestPermissions {
            if (!it) {
                tip("没有授权，无法使用")
                finish()
            }
        }
    }

    fun requestPermissions(onResult: (result: Boolean) -> Unit) {
        // RxPermissions is bound to this activity, which must be the one requesting the
        // permissions.
        val permission = RxPermissions(this)
        permission
                .request(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WAKE_LOCK,
                        Manifest.permission.MODIFY_AUDIO_SETTINGS
                )
                .subscribeBy { granted -> onResult(granted) }
    }
}
