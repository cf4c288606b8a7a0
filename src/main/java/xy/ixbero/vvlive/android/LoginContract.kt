package xy.ixbero.vvlive.android

import xy.ixbero.android.lifecycle.Startable
import xy.ixbero.android.mvp.lifecycle.host.PresenterHost

interface LoginContract {

    interface Presenter : Startable {
        fun login(username: String, password: String)
    }

    interface View : PresenterHost<Presenter>
}
