/*
 * Hosts PersonInfoModifyFragment, building a UserInfoPresenter for it when the fragment is
 * created. On creation it requests a set of runtime permissions; if the result is a refusal it
 * shows a tip and finishes.
 */
package xy.ixbero.vvlive.android.ui.user

import android.Manifest
import android.os.Bundle
import com.tbruyelle.rxpermissions2.RxPermissions
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.base.app.SingleFragmentActivity
import xy.ixbero.android.rx.subscribeBy

class PersonModifyActivity : SingleFragmentActivity() {

    override fun createFragment(): LazyFragment {
        return createModifyFragment()
    }

    fun createModifyFragment(): PersonInfoModifyFragment {
        return PersonInfoModifyFragment().apply {
            // The fragment is passed to the presenter's constructor; the presenter itself is not
            // kept here.
            UserInfoPresenter(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestPermissions {
            if (!it) {
                tip("没有授权，无法使用")
                finish()
            }
        }
    }

    fun requestPermissions(onResult: (Boolean) -> Unit) {
        // The callback gets a single boolean for the whole set of permissions, and onCreate
        // finishes the activity when it is false.
        RxPermissions(this).request(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WAKE_LOCK,
                        Manifest.permission.MODIFY_AUDIO_SETTINGS)
                .subscribeBy { granted -> onResult(granted) }
    }
}
