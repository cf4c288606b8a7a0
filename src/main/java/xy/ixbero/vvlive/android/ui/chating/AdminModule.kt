/*
 * Supplies the admin view and binds AdminPresenterImpl as AdminContract's presenter.
 */
package xy.ixbero.vvlive.android.ui.chating

class AdminModule(val view: AdminContract.AdminView) {

    fun toPresenter(p: AdminPresenterImpl): AdminContract.AdminPresenter = p
}
