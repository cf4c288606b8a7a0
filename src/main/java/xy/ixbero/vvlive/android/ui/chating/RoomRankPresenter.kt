package xy.ixbero.vvlive.android.ui.chating

import io.reactivex.b.b_2
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.service.AppComponentHolder

class RoomRankPresenter(private val roomId: String, val view: RoomContributionContract.RoomContributionView) : RoomContributionContract.RoomContributionPresenter {
    override fun start() {

    }

    override fun stop() {

    }

    private val api: ApiService = AppComponentHolder.appc.getApi()
    private var disposable: b_2? = null
        private set(value) {
            field = value
        }

    override fun onLoadMore() {
        // Which list loads depends on the view's isLoading flag: the contribution list when true,
        // the charm rank list otherwise.
        if (view.isLoading) {
            loadContributionList()
        } else {
            loadCharmRankList()
        }
    }

    fun loadContributionList() {
        // No request is made while isLoading is true.
        if (!isLoading) {
            api.getContributionList(roomId)
                    .b(io.reactivex.h.a_2.b())
                    .a(io.reactivex.a.b.a_2.a())
                    .a(io.reactivex.c.a_2 {
                        // Setting disposable to null makes isLoading false, so a later call is not
                        // skipped.
                        disposable = null
                    })
                    .subscribeBy({
                        // Completion only signals onFinish. Data and the error reset arrive
                        // through onNext.
                        view.onFinish()
                    }, {
                        // Wrap exceptions that map to a known API error
                        var error = it
                        // Only Exceptions that are not already ApiException, and that ApiError
                        // maps to a known error, get wrapped. Other Throwables reach the view
                        // unchanged.
                        if (error !is ApiException && error is Exception) {
                            val apiError = ApiError.fromException(error)
                            if (apiError != null) {
                                error = ApiException(apiError, error)
                            }
                        }
                        view.onError(true, error)
                    }, onNext = {
                        view.onDataLoaded(it, true)
                        view.onError(false, null)
                    })
        }
    }

    fun loadCharmRankList() {
        if (!isLoading) {
            api.getCharmrankList(roomId)
                    .b(io.reactivex.h.a_2.b())
                    .a(io.reactivex.a.b.a_2.a())
                    .a(io.reactivex.c.a_2 {
                        disposable = null
                    })
                    .subscribeBy({
                        view.onFinish()
                    }, {
                        // Wrap exceptions that map to a known API error
                        var error = it
                        if (error !is ApiException && error is Exception) {
                            val apiError = ApiError.fromException(error)
                            if (apiError != null) {
                                error = ApiException(apiError, error)
                            }
                        }
                        view.onError(true, error)
                    }, onNext = {
                        view.onDataLoaded(it, true)
                        view.onError(false, null)
                    })
        }
    }

    /**
     * A null disposable counts as not loading. This is true only when s_() returns true.
     */
    val isLoading get() = disposable?.s_() == true
}
