/*
 * Registers itself as the SDK's refresh listener on first access. Both refresh callbacks become a
 * notification of its observers with no argument. The conversation list is not passed on, so
 * observers receive null.
 */
package xy.ixbero.android.message.observer

import com.tencent.TIMConversation
import com.tencent.TIMManager
import com.tencent.TIMRefreshListener
import xy.ixbero.android.util.Logger
import java.util.Observable

/**
 * 消息刷新后的监听
 */
object RefreshObservable : Observable(), TIMRefreshListener {

    init {
        TIMManager.getInstance().setRefreshListener(this)
    }

    override fun onRefreshConversation(list: MutableList<TIMConversation>?) {
        if (Logger.isLogEnabled()) {
            Logger.getDefault().debug("ReOb -- Refresh Conver")
        }
        // setChanged must come before notifyObservers, or no observer is called.
        setChanged()
        notifyObservers()
    }

    override fun onRefresh() {
        if (Logger.isLogEnabled()) {
            Logger.getDefault().debug("ReOb -- Refresh")
        }
        // Same notification as a conversation refresh, so observers cannot tell the two apart.
        setChanged()
        notifyObservers()
    }
}
