/*
 * Activity base that publishes its lifecycle as ActivityEvent values for RxLifecycle and listens
 * for a local close broadcast. Each instance registers a receiver in initData, which
 * BaseActivity.onCreate calls before the launch check, and unregisters it in onDestroy.
 * sendCloseBroadcast reaches every registered instance, the sender included, and each one decides
 * in onCloseRequested whether to finish. The class also drops saved fragment state and routes the
 * home menu item to onNavigateBack.
 */
package xy.ixbero.android.base.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.MenuItem
import com.trello.rxlifecycle2.LifecycleTransformer
import com.trello.rxlifecycle2.RxLifecycle
import com.trello.rxlifecycle2.android.ActivityEvent
import io.reactivex.subjects.BehaviorSubject
import java.lang.ref.WeakReference

/**
 * 带生命周期事件的Activity基类
 */
abstract class LifecycleActivity : BaseActivity() {

    companion object {
        const val ACTION_CLOSE = "xy.ixbero.android.CLOSE_ALL_ACTIVITY"

        const val ARG_REQUEST_CODE = "requestCode"
        const val ARG_CLOSE_LEVEL = "closeLevel"
    }

    /**
     * Null until initData runs, or when registration threw; onDestroy then skips unregistering.
     */
    private var closeReceiver: ActivityCloseReceiver? = null

    private val lifecycleSubject: BehaviorSubject<ActivityEvent> = BehaviorSubject.create()

    /**
     * 绑定在特定生命周期事件
     */
    fun <T> bindUntilEvent(event: ActivityEvent): LifecycleTransformer<T>{
        return RxLifecycle.bindUntilEvent(lifecycleSubject, event)
    }

    /**
     * 创建生命周期绑定
     */
    fun <T> createConsumer(): LifecycleTransformer<T> {
        // Streams bound this way end at DESTROY, the last event this class emits.
        return bindUntilEvent<T>(ActivityEvent.DESTROY)
    }

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        // CREATE is emitted only after super.onCreate, which has already run initData and
        // initContent.
        lifecycleSubject.onNext(ActivityEvent.CREATE)
    }

    override fun onStart(){
        super.onStart()
        lifecycleSubject.onNext(ActivityEvent.START)
    }

    override fun onResume(){
        super.onResume()
        lifecycleSubject.onNext(ActivityEvent.RESUME)
    }

    override fun onPause(){
        lifecycleSubject.onNext(ActivityEvent.PAUSE)
        super.onPause()
    }

    override fun onStop(){
        lifecycleSubject.onNext(ActivityEvent.STOP)
        super.onStop()
    }

    override fun onDestroy(){
        lifecycleSubject.onNext(ActivityEvent.DESTROY)
        super.onDestroy()

        closeReceiver?.let {
            try {
                android.support.v4.content.LocalBroadcastManager
                    .getInstance(this)
                    .unregisterReceiver(it)
            }catch (ex:Exception){
                ex.printStackTrace()
            }
        }

    }



    /**
     * 获取页面名称，默认实现返回null，子类可自行提供
     */
    open fun getPageTitle(): String?{
        return null
    }

    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        try {
            closeReceiver = ActivityCloseReceiver(this)
            val intentFilter = IntentFilter(ACTION_CLOSE)

            android.support.v4.content.LocalBroadcastManager.getInstance(this).
                registerReceiver(closeReceiver!!, intentFilter)
        }catch (ex:Exception){
            ex.printStackTrace()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        //不保存Fragment相关状态
        outState.remove("android:support:fragments")
        outState.remove("android:support:next_request_index")
        outState.remove("android:support:request_indicies")
        outState.remove("android:support:request_fragment_who")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                onHomeSelected()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    open fun onHomeSelected(){
        onNavigateBack()
    }

    open fun onNavigateBack(){
        //默认返回
        finish()
    }

    fun sendCloseBroadcast(requestCode:Int, closeLevel:Int){
        val intent = Intent(ACTION_CLOSE)
        intent.putExtra(ARG_REQUEST_CODE, requestCode)
        intent.putExtra(ARG_CLOSE_LEVEL, closeLevel)
        android.support.v4.content.LocalBroadcastManager.getInstance(this).
            sendBroadcast(intent)
    }

    /**
     * Called when receive activity close request
     */
    protected open fun onCloseRequested(requestCode: Int, closeLevel: Int) {
        // With this default, level 0 leaves the activity open, and so does a broadcast missing the
        // extra, which reads as RESULT_CANCELED. Level 1 or more finishes it. For example,
        // sendCloseBroadcast(5, 1) finishes every open LifecycleActivity that does not override
        // this.
        if (closeLevel >= 1) {
            finish()//close self
        }
    }


    private class ActivityCloseReceiver(activityParam: LifecycleActivity) : BroadcastReceiver() {

        /**
         * A weak reference keeps the registered receiver from holding a destroyed activity in
         * memory; once the reference is cleared, onReceive does nothing.
         */
        private val activityRef : WeakReference<LifecycleActivity>

        init{
            activityRef = WeakReference(activityParam)
        }

        override fun onReceive(context: Context, intent: Intent?) {
            val activity = activityRef.get()
            if(intent != null && activity != null){
                if(ACTION_CLOSE == intent.action){
                    // Both extras fall back to RESULT_CANCELED when absent.
                    val level = intent.getIntExtra(ARG_CLOSE_LEVEL, android.app.Activity.RESULT_CANCELED)
                    val code = intent.getIntExtra(ARG_REQUEST_CODE, android.app.Activity.RESULT_CANCELED)
                    activity.onCloseRequested(code, level)
                }
            }
        }
    }
}
