/*
 * Loads pages of nearby users for a people list view, fetched by coordinates and cursor and mapped
 * to UserLocation rows. start takes the provider's last known fix, or an IP-based lookup when
 * there is none, and loads the first page. onShow requests a fresh fix at most once per five
 * minutes and then reloads from the first page. onHide and stop cancel pending work. api and
 * rxLocation are lateinit and must be assigned before start or onShow. nearbyDisposable doubles as
 * the in-flight flag, so at most one page request runs at a time.
 */
package xy.ixbero.vvlive.android.ui

import android.location.Location
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.Logger
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.auth.CursorPage
import xy.ixbero.vvlive.android.auth.Pager
import xy.ixbero.vvlive.android.location.LocationProvider
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.model2.UserLocation
import xy.ixbero.vvlive.android.prefs.ConfPrefs as ConfigSp

class NearbyPeoplePresenter(val view:PeopleContract.PeopleListView):PeopleContract.PeoplePresenter {

    lateinit var api: ApiService

    lateinit var rxLocation: LocationProvider

    private var nearbyDisposable: Disposable? = null

    /**
     * Seeded by start and replaced by each successful fix in onShow. While it is null,
     * loadNextPeople reports an error to the view instead of requesting.
     */
    private var location:Location? = null

    private var locationDisposable: Disposable? = null

    /**
     * Time in milliseconds of the last successful fix in onShow. It starts at 0, so the first
     * onShow always locates.
     */
    private var lastLocationTime = 0L

    override fun start(){
        val loc = rxLocation.lastLocation
        // The noLocation marker means no cached fix exists, so an IP lookup is used instead.
        if(loc==rxLocation.noLocation){
            rxLocation.getIpLocation()
                    .compose(
                            view.createConsumer()
                    )
                    .subscribeOn(
                            Schedulers.io()
                    )
                    .observeOn(
                            AndroidSchedulers.mainThread()
                    ).subscribeBy(
                    onNext = {
                        if(location==null) {
                            // Only the first IP result is used, and only if location is still
                            // unset, for example if onShow has not produced a fix first.
                            location = it
                            loadNextPeople(true)
                        }
                    })
        }else if(location==null){
            location = loc
            loadNextPeople(true)
        }
    }

    /**
     * The pager's cursor and page count are left as they are, so a later non-refresh load
     * continues from them.
     */
    override fun stop() {
        nearbyDisposable?.let {
            it.dispose()
            nearbyDisposable = null
        }
        onHide()
    }


    /**
     * Paging state: the cursor sent with each request, the page count and whether more pages can
     * be loaded.
     */
    val peopleModel = Pager()

    /**
     * A null field reads as not loading.
     */
    override fun isLoading(): Boolean {
        return nearbyDisposable?.let {
            !it.isDisposed
        }?:false
    }

    override fun loadNextPeople(refresh:Boolean,pageSize:Int) {
        // Calls made while a request is running are dropped, refreshes included, so the pager is
        // not restarted mid-request.
        if(!isLoading()){
            if(refresh){
                // Restarting before the canLoadMore check means a refresh can load again after the
                // last page was reached.
                peopleModel.restart()
            }
            if(peopleModel.canLoadMore()) {
                val loc = location
                if(loc==null){
                    view.onError(true,LocationProvider.LocationException("null location",null))
                }else {
                    // No cursor is sent when none is present.
                    val cursor = peopleModel.cursorIfPresent
                    // when isFkGl is set, the stored coordinates are sent instead of the current location
                    val fkgl = ConfigSp.getInstance().isFkGl
                    val lat = if(fkgl) ConfigSp.getInstance().lat else loc.latitude.toString()
                    val lng = if(fkgl) ConfigSp.getInstance().lng else loc.longitude.toString()
                    // doFinally clears nearbyDisposable when the request ends. That is what lets
                    // isLoading() return false and the next load start.
                    nearbyDisposable = api.getNeighborUsers(cursor,lat,lng,pageSize).singleOrError()
                            .doOnSuccess {
                                // The response cursor is stored in every case. An empty or missing
                                // page rolls the page count back instead of advancing it.
                                val list = it.data
                                peopleModel.cursor = it.cursor
                                if (list == null || list.isEmpty()) {
                                    peopleModel.rollbackPageCount()
                                } else {
                                    peopleModel.goToNextPage()
                                }
                            }
                            .map(NearbyItemMapper)
                            .observeOn(AndroidSchedulers.mainThread())
                            .doFinally { nearbyDisposable = null }.subscribeBy(
                            onError = { error ->
                                view.onError(true, if (error !is ApiException && error is Exception) {
                                    // Exceptions that are not ApiException are wrapped when
                                    // ApiError can classify them. Otherwise, and for Throwables
                                    // that are not Exceptions, the original error reaches the
                                    // view.
                                    ApiError.fromException(error)?.let { apiError ->
                                        ApiException(apiError, error)
                                    } ?: error
                                } else error)
                            },
                            onStart = { view.onLoadStart() },
                            onSuccess = { list ->
                                view.showPeople(list,refresh)
                                view.onError(false,null)
                            }
                    )
                }
            }
        }
    }


    override fun onShow(){
        // A fix newer than 5*60*1000 = 300000 ms is reused. abs keeps a clock set back by less
        // than five minutes counting as recent.
        if(Math.abs(System.currentTimeMillis()-lastLocationTime)<5*60*1000L){
            if (Logger.isLogEnabled()) {
                Logger.getDefault().debug("no redo location in 5 Min")
            }
        }else {
            // Keeps at most one fix. throttleLast passes the latest fix of each one-second window,
            // take(1) stops after the first, and lastElement yields a Maybe that can finish empty.
            val disposable =  rxLocation.getLocation()
                    .compose(view.createConsumer())
                    .throttleLast(1, TimeUnit.SECONDS)
                    .take(1)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnCancel {
                        // Runs when the subscription is cancelled, as by onHide.
                        locationDisposable = null
                        if (Logger.isLogEnabled()) {
                            Logger.getDefault().debug("locating finished")
                        }
                    }
                    .lastElement()

            // Both outcomes reload from the first page: onSuccess uses the new fix, and
            // onComplete, when no fix arrived, uses whatever location is already held.
            locationDisposable = disposable.subscribeBy(
                    onError = { view.onError(true, it) },
                    onStart = {
                        view.onLoadStart()
                    },
                    onSuccess = {
                        location = it
                        lastLocationTime = System.currentTimeMillis()
                        val prefs = ConfigSp.getInstance()
                        if(!prefs.isFkGl) {
                            // The stored coordinates are overwritten only when isFkGl is off, so
                            // the ones sent in that mode stay unchanged. The location time is
                            // saved either way.
                            prefs.setLat(it.latitude.toString())
                            prefs.setLng(it.longitude.toString())
                        }
                        prefs.setLctime(System.currentTimeMillis())
                        loadNextPeople(true)
                    },
                    onComplete = {
                        loadNextPeople(true)
                    }
            )
        }
    }

    override fun onHide() {
        locationDisposable?.let {
            it.dispose()
            locationDisposable = null
        }
    }

    /**
     * Wraps each User of the page in a UserLocation. When data is null, the page's empty list is
     * mapped instead, so the result is a list rather than null.
     */
    object NearbyItemMapper : Function<CursorPage<User>, List<UserLocation>>{
        override fun apply(t: CursorPage<User>): List<UserLocation> {
            return t.data?.asIterable()?.map {
                UserLocation(it)
            } ?: t.getEmptyList().asIterable().map {
                UserLocation(it)
            }
        }
    }

}
