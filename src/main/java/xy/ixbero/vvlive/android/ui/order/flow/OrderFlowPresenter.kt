/*
 * Presenter for the order flow screen. start listens on RxBus for OrderIdHolder events and asks
 * the view to refresh for each one. stop disposes that subscription. sendCommand posts a flow
 * command for the order last given through setOrder, then reports either a failure or a refresh
 * back to the view.
 */
package xy.ixbero.vvlive.android.ui.order.flow

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.internal.disposables.ListCompositeDisposable
import xy.ixbero.android.rx.addTo
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.model.OrderIdHolder
import xy.ixbero.vvlive.android.model2.ServiceOrder
import xy.ixbero.vvlive.android.service.AppComponentHolder

/**
 * Order flow Presenter
 */
class OrderFlowPresenter(
        val view: OrderFlowContract.View) : OrderFlowContract.Presenter {

    private var disposable: ListCompositeDisposable? = null
    private val api = AppComponentHolder.appc.getApi()
    private var order: ServiceOrder? = null

    /**
     * Registers itself with the view on construction, so the fragment's lateinit presenter is set
     * as soon as this object exists.
     */
    init {
        view.setPresenter(this)
    }

    override fun start() {
        val disposable = ListCompositeDisposable()
        RxBus.instance.observeOfType(OrderIdHolder::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy { view.refreshOrder() }
                .addTo(disposable)
        this.disposable = disposable
    }

    override fun stop() {
        // Nulling the field makes a second stop call a no-op.
        val stream = disposable
        if (stream != null) {
            stream.dispose()
            stream.clear()
            disposable = null
        }
    }

    override fun setOrder(order: ServiceOrder?) {
        this.order = order
    }

    override fun sendCommand(cmd: String) {
        // Commands sent before the first setOrder with a non-null order are dropped.
        val order = this.order
        if (order != null) {
            api.sendOrderFlow(cmd, ApiService.IdRequest(order.id).toParams())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy({ view.onLoadStart() }, {
                        // Exceptions that are not ApiException get wrapped when ApiError can read
                        // them, so the fragment can show a mapped error code. Other throwables
                        // pass through unchanged.
                        var cause = it
                        if (cause !is ApiException && cause is Exception) {
                            ApiError.fromException(cause)?.let {
                                cause = ApiException(it, cause)
                            }
                        }
                        view.onError(true, cause)
                    }, {
                        // Reloads the order after the command. The onError call with forCmd false
                        // shows no tip in the fragment.
                        view.refreshOrder()
                        view.onError(false, null)
                    })
        }
    }
}
