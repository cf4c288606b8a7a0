/*
 * Dialog fragment base that builds its content view once and reuses it, and mirrors each fragment
 * lifecycle callback into a BehaviorSubject of FragmentEvent so RxLifecycle transformers can end
 * streams at a chosen event. Subclasses supply the view through createView. The show overrides do
 * nothing while the fragment is already added, so it is never added twice.
 */
package xy.ixbero.android.base.app

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AppCompatDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.trello.rxlifecycle2.LifecycleTransformer
import com.trello.rxlifecycle2.RxLifecycle
import com.trello.rxlifecycle2.android.FragmentEvent
import io.reactivex.subjects.BehaviorSubject

/**
 * 对话框Fragment基类，继承[AppCompatDialogFragment]
 */
abstract class BaseDialogFragment : AppCompatDialogFragment() {

    /**
     * A BehaviorSubject replays its latest event to new subscribers, so a transformer built
     * mid-lifecycle still sees the current state.
     */
    private val lifecycleSubject: BehaviorSubject<FragmentEvent> = BehaviorSubject.create()

    /**
     * 根视图
     */
    protected var rootView: View? = null
        private set


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // On a later onCreateView the cached view may still sit in its old parent. It is removed
        // from there first, because a view cannot have two parents.
        var view = rootView;
        if (view != null) {
            view.parent?.apply {
                if(this is ViewGroup){
                    this.removeView(view)
                }
            }
            return view
        } else {
            // Only reached while nothing is cached; a null result leaves rootView null, so the
            // next call tries createView again.
            rootView = createView(inflater, container, savedInstanceState)
        }
        return rootView;
    }

    override fun show(manager: FragmentManager, tag: String?) {
        if(!isAdded) {
            super.show(manager, tag)
        }
    }

    override fun show(transaction: FragmentTransaction, tag: String?): Int {
        return if(!isAdded) {
            super.show(transaction, tag)
        } else {
            // When the fragment is already added nothing is committed, and 0 is returned instead
            // of a back-stack id.
            0
        }

    }

    override fun showNow(manager: FragmentManager, tag: String?) {
        if(!isAdded) {
            super.showNow(manager, tag)
        }
    }

    /**
     * 绑定指定生命周期
     */
    fun <T> bindUntilEvent(event: FragmentEvent):LifecycleTransformer<T>{
        // The returned transformer completes the stream when lifecycleSubject emits the given
        // event.
        return RxLifecycle.bindUntilEvent(lifecycleSubject, event)
    }

    /**
     * 绑定生命周期
     */
    open fun <T> bindUntilDestroyView(): LifecycleTransformer<T> {
        return bindUntilEvent<T>(FragmentEvent.DESTROY_VIEW)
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
        // Teardown events are emitted before super and creation events after it, so bound streams
        // end while the fragment is still usable.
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
    }

    override fun onDestroy() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY)
        super.onDestroy()
    }

    override fun onDetach() {
        lifecycleSubject.onNext(FragmentEvent.DETACH)
        super.onDetach();
    }

    /**
     * The view is cached as rootView and reused by later onCreateView
     * calls.
     */
    abstract fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
}
