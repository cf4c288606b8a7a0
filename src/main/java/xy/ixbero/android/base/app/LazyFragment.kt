/*
 * Fragment with two load hooks driven by the user-visible hint, plus its own FragmentEvent
 * lifecycle subject. onLazyLoad runs at most once. It runs after the first
 * setUserVisibleHint(true) or once the activity is ready, whichever comes last. onVisibleLoad is
 * posted to the root view each time the fragment becomes visible while its view exists.
 * prepareActivity, setUserVisibleHint and onActivityCreated share the flags that decide this.
 */
package xy.ixbero.android.base.app

import android.app.Activity
import android.os.Bundle
import android.support.annotation.StringRes
import android.view.View
import com.trello.rxlifecycle2.LifecycleTransformer
import com.trello.rxlifecycle2.RxLifecycle
import com.trello.rxlifecycle2.android.FragmentEvent
import io.reactivex.subjects.BehaviorSubject

abstract class LazyFragment : BaseFragment() {

    /**
     * Set once onLazyLoad has run and never reset, which keeps onLazyLoad to a single call.
     */
    private var dataLoaded = false

    /**
     * Stops onActivityCreated from posting a second loadTask when setUserVisibleHint already
     * posted one; each new hint clears it.
     */
    private var loadPosted = false
    private var activityReady = false
    private var viewCreated = false

    private val lifecycleSubject: BehaviorSubject<FragmentEvent> = BehaviorSubject.create()

    private var firstVisit = true

    private val loadTask = LoadTask()

    /**
     * 绑定指定生命周期
     */
    fun <T> bindUntilEvent(event: FragmentEvent): LifecycleTransformer<T> {
        return RxLifecycle.bindUntilEvent(lifecycleSubject, event)
    }

    /**
     * 绑定生命周期
     */
    open fun <T> createConsumer(): LifecycleTransformer<T> {
        return bindUntilEvent<T>(FragmentEvent.DESTROY_VIEW)
    }

    open fun <T> bindToLifecycle():LifecycleTransformer<T>{
        var activity = this.activity;
        // Inside a LifecycleActivity, streams end at the activity's DESTROY; otherwise they end at
        // this fragment's DESTROY_VIEW.
        if(activity == null || activity !is LifecycleActivity){
            return createConsumer<T>()
        }else{
            return activity.createConsumer<T>()
        }
    }

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        lifecycleSubject.onNext(FragmentEvent.ATTACH)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleSubject.onNext(FragmentEvent.CREATE)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lifecycleSubject.onNext(FragmentEvent.CREATE_VIEW)
    }

    override fun onStart() {
        super.onStart()
        lifecycleSubject.onNext(FragmentEvent.START)
    }

    override fun onResume() {
        super.onResume()
        lifecycleSubject.onNext(FragmentEvent.RESUME)
    }

    override fun onPause() {
        lifecycleSubject.onNext(FragmentEvent.PAUSE)
        super.onPause()
    }

    override fun onStop() {
        lifecycleSubject.onNext(FragmentEvent.STOP)
        super.onStop()
    }

    override fun onDestroyView() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY_VIEW)
        super.onDestroyView()
        // Cleared after super, so hint changes while no view exists post nothing.
        viewCreated = false
    }

    override fun onDestroy() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY)
        super.onDestroy()
    }

    override fun onDetach() {
        lifecycleSubject.onNext(FragmentEvent.DETACH)
        super.onDetach()
    }

    fun setTitleRes(@StringRes resId: Int) {
        activity?.setTitle(resId)
    }

    fun setTitle(title: CharSequence) {
        activity?.setTitle(title)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (userVisibleHint && !loadPosted) {
            loadPosted = true
            rootView?.post(loadTask)
        }

        // This covers a hint that came before the activity was ready. For example,
        // setUserVisibleHint(true) cleared firstVisit while activityReady was false, so the load
        // happens here.
        if (!firstVisit && !dataLoaded) {
            dataLoaded = true
            onLazyLoad()
        }
    }

    override fun prepareActivity(savedInstanceState: Bundle?) {
        super.prepareActivity(savedInstanceState)
        activityReady = true
        // prepareActivity runs inside super.onActivityCreated, so both flags are already true when
        // the checks there run.
        viewCreated = true
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        loadPosted = false
        if (isVisibleToUser && viewCreated) {
            loadPosted = true
            rootView?.post(loadTask)
        }

        if (isVisibleToUser && firstVisit) {
            firstVisit = false
            // While activityReady is false the load is left for onActivityCreated.
            if (activityReady) {
                dataLoaded = true
                onLazyLoad()
            }
        }
    }

    protected open fun onLazyLoad() {}

    protected open fun onVisibleLoad() {}

    private inner class LoadTask : Runnable {
        override fun run() {
            onVisibleLoad()
        }
    }
}
