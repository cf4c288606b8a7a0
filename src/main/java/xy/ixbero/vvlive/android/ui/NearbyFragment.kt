/*
 * Shows a paged list of nearby users with their distance and online time, driven by an injected
 * PeoplePresenter that calls back into showPeople, onLoadStart and onError. Setup happens in
 * onActivityReady, which injects the presenter, starts it and requests the first page. Later loads
 * come from pull-to-refresh, the sex filter menu and scrolling near the end of the list, and each
 * passes the current sex value. Visibility is forwarded to the presenter through onResume and
 * onPause, and onHostDestroy stops it once it has been started.
 */
package xy.ixbero.vvlive.android.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.timing.StopWatch
import butterknife.BindView
import butterknife.ButterKnife
import com.tbruyelle.rxpermissions2.RxPermissions
import dagger.android.support.AndroidSupportInjection
import io.reactivex.android.schedulers.AndroidSchedulers
import javax.inject.Inject
import xy.ixbero.android.base.adapter.BaseRecyclerAdapter
import xy.ixbero.android.base.app.AttachListener
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.UserLocation
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.stat.StatTracker
import xy.ixbero.vvlive.android.ui.user.info.UserInfoActivity
import xy.ixbero.vvlive.android.user.UserManager
import ixbero.vvlive.android.view.AvatarView
import ixbero.vvlive.android.view.UserBadgesView
import ixbero.vvlive.android.view.VoiceMarkView
import xy.ixbero.vvlive.android.view.loadingstate.SwipeRefreshLoadingStateLayout

class NearbyFragment : LazyFragment(),
        SwipeRefreshLayout.OnRefreshListener,
        AttachListener,
        PeopleContract.PeopleListView {

    private lateinit var presenter: PeopleContract.PeoplePresenter

    /**
     * Injection in onActivityReady calls this setter, so presenter can only be used after that
     * point.
     */
    @Inject
    override fun setPresenter(presenter: PeopleContract.PeoplePresenter) {
        this.presenter = presenter
    }
    
    @BindView(R.id.list)
    lateinit var list: RecyclerView
    @BindView(R.id.refresh)
    lateinit var refresher: SwipeRefreshLoadingStateLayout

    private var adapter: PersonAdapter? = null
    /**
     * Set once the presenter is attached in onActivityReady. onHostDestroy only reattaches after that,
     * so an attach before first setup leaves the presenter alone.
     */
    private var loaded = false
    /**
     * Filter value passed to the presenter: -1 for all, 1 for boys, 0 for girls, as chosen from
     * the options menu.
     */
    private var sex = -1

    private lateinit var rxPermission: RxPermissions

    override fun getLayoutId(): Int {
        return R.layout.layout_nearby_list
    }

    /**
     * The refresher's color and listener are set only when rootView exists, together with view
     * binding.
     */
    override fun initData() {
        rootView?.let {
            ButterKnife.bind(this, it)

            refresher.setColorSchemeResources(R.color.colorPrimary)
            refresher.setOnRefreshListener(this)
        }
    }

    override fun onActivityReady(savedInstanceState: Bundle?) {
        super.onActivityReady(savedInstanceState)
        AndroidSupportInjection.inject(this)

        // The spinner is shown before the first load request, so the initial fetch appears as a
        // refresh.
        refresher.isRefreshing = true
        loaded = true

        rxPermission = RxPermissions(activity!!)

        presenter.start()
        presenter.loadNextPeople(true)
        // The filter menu is enabled only after the presenter exists, since selecting an item
        // calls it.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.menu_filter, menu)
    }

    /**
     * Example: choosing the girl item sets sex to 0 and reloads the first page with that filter.
     * An unknown item returns true without changing sex or reloading.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        sex = when (item?.itemId) {
            R.id.boy -> 1
            R.id.girl -> 0
            R.id.all -> -1
            else -> return true
        }
        presenter.loadNextPeople(true, sex)
        return true
    }

    /**
     * Measures the time between location-permission checks in onResume.
     */
    private val timer = StopWatch()

    override fun onResume() {
        super.onResume()

        // The elapsed value is read after stopping. Only when it is past 300 * 1000 is the watch
        // restarted and the permission requested, so shorter gaps between resumes skip the
        // request.
        timer.stop()
        if (timer.elapsed() > 300 * 1000L) {
            timer.start()
            rxPermission.request(Manifest.permission.ACCESS_FINE_LOCATION)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(onNext = {
                        if (it) {
                            // onShow runs only when fine location is granted; a denial skips it.
                            presenter.onShow()
                        }
                    })
        }
    }

    override fun onPause() {
        super.onPause()
        // Pairs with onShow in onResume, but onShow can be skipped there while onHide runs on
        // every pause.
        presenter.onHide()
    }

    override fun onHostDestroy(activity: Activity?) {

        if (loaded) {
            presenter.stop()
        }
    }

    /**
     * Pull-to-refresh reloads from the first page with the current filter.
     */
    override fun onRefresh() {
        presenter.loadNextPeople(true, sex)
    }

    override fun onLoadStart() {
        // Hands the spinner state to RoomEnterHelper together with the current adapter, which is
        // still null before the first page arrives.
        RoomEnterHelper.startRefresh(refresher, adapter)
    }

    override fun onError(refresh: Boolean, error: Throwable?) {
        // The refresh flag tells RoomEnterHelper whether the failed load was a first-page reload
        // or a next page.
        RoomEnterHelper.finishRefresh(refresher, refresh, adapter)
    }

    /**
     * The first call builds the adapter from data and installs the scroll listener and layout
     * manager. Later calls append a page when refresh is false, or replace all items when it is
     * true.
     */
    override fun showPeople(data: List<UserLocation>, refresh: Boolean) {
        val adapter = this.adapter
        if (adapter == null) {
            // If the context is gone on the first call, the data is dropped and adapter stays
            // null, so the next call repeats the setup.
            context?.let {
                val newAdapter = PersonAdapter(it, data)

                list.addOnScrollListener(NearbyScrollListener())
                list.layoutManager = LinearLayoutManager(it, LinearLayoutManager.VERTICAL, false)
                list.adapter = newAdapter

                this.adapter = newAdapter
            }
        } else {
            if (!refresh) {
                adapter.addItems(data)
            } else {
                adapter.setItems(data)
            }
        }
    }

    private inner class PersonAdapter(
            context: Context,
            data: List<UserLocation>
    ) : BaseRecyclerAdapter<UserLocation, PersonViewHolder>(context, data) {

        override fun onBindViewHolder(holder: PersonViewHolder, position: Int) {
            // Returns without binding when getItem yields null for this position.
            val userLocation = getItem(position) ?: return
            val user = userLocation.user
            holder.let {
                it.avatar.loadAvatar(user.getHeadImageUrl())
                // The in-room mark is shown for other users who have a room, and never for the
                // signed-in user.
                it.avatar.showInRoomMark = !UserManager.instance.isCurrentUser(user) && user.hasRoomId
                // The voice mark view is always hidden in this list.
                it.voiceMark.visibility = View.GONE

                it.name.text = user.nickname
                it.badges.bindUser(user)

                it.location.text = userLocation.getDistanceText()
                it.online.text = userLocation.getTimeText()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PersonViewHolder {
            return PersonViewHolder(inflater.inflate(R.layout.item_nearby_people, parent, false))
        }

        private val userService = AppComponentHolder.appc.getApiBinding()
    }

    private inner class PersonViewHolder(
            itemView: View
    ) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        /**
         * Views are looked up once per holder and reused across binds.
         */
        val avatar: AvatarView
        val name: TextView
        val badges: UserBadgesView
        val voiceMark: VoiceMarkView
        val online: TextView
        val location: TextView

        init {
            avatar = ButterKnife.findById(itemView, R.id.avatar)
            name = ButterKnife.findById(itemView, R.id.name)
            badges = itemView.findViewById(R.id.user_badges)
            voiceMark = itemView.findViewById(R.id.inroom_mark)
            online = ButterKnife.findById(itemView, R.id.online)
            location = ButterKnife.findById(itemView, R.id.location)

            // The avatar and the whole row share this listener; onClick tells them apart by the
            // clicked view.
            avatar.setOnClickListener(this)
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            val adapter = this@NearbyFragment.adapter ?: return
            // NO_POSITION is reported while the item is being removed or its layout is pending,
            // and the click is ignored then.
            val position = adapterPosition
            if (position == RecyclerView.NO_POSITION) {
                return
            }
            // An avatar tap records the stat and enters the user's room. A tap elsewhere on the
            // row records the same stat and opens the user's info screen.
            if (v == avatar) {
                adapter.getItem(position)?.let {
                    StatTracker.trackOpenUserInfo("neighbors", it.user.id)

                    if (this@NearbyFragment.context != null) {
                        RoomEnterHelper.enterRoom(this@NearbyFragment.activity, it.user)
                    }
                }
            } else if (v == itemView) {
                adapter.getItem(position)?.let {
                    StatTracker.trackOpenUserInfo("neighbors", it.user.id)

                    this@NearbyFragment.context?.let { context: Context ->
                        UserInfoActivity.start(context, it.user)
                    }
                }
            }
        }
    }

    private inner class NearbyScrollListener : LoadMoreScrollListener() {

        override fun onLoadMore(recyclerView: RecyclerView) {
            // Skips the request while a load is running, so repeated scroll callbacks near the end
            // don't start duplicate next-page loads.
            if (!presenter.isLoading()) {
                presenter.loadNextPeople(false, sex)
            }
        }
    }

}
