/*
 * Process-wide, one-shot object hand-off. put stores a value under a key, get returns the value
 * and removes it, and the whole map is cleared 8000 ms after the latest put by a task posted to a
 * Handler on the ThreadPools handler thread. Every map access takes the write lock, so the clear
 * task and callers never touch the map at the same time.
 */
package xy.ixbero.android.util

import android.os.Handler
import app.bitset.ThreadPools
import java.util.HashMap
import java.util.concurrent.locks.ReentrantReadWriteLock

class ObjectCache private constructor() {
    private var cache = HashMap<Any, Any>(16)
    private val lock = ReentrantReadWriteLock()
    private val handler = Handler(ThreadPools.getHandlerThread().looper)
    private val clearTask = ClearTask()

    private inner class ClearTask : Runnable {
        override fun run() {
            this@ObjectCache.lock.writeLock().lock()
            try {
                this@ObjectCache.cache.clear()
            } finally {
                this@ObjectCache.lock.writeLock().unlock()
            }
        }
    }

    fun put(key: Any, obj: Any) {
        scheduleClear()
        this@ObjectCache.lock.writeLock().lock()
        try {
            this@ObjectCache.cache.put(key, obj)
        } finally {
            this@ObjectCache.lock.writeLock().unlock()
        }
    }

    operator fun get(target: Any): Any? {
        // The write lock is needed even for reads, because a hit also removes the entry.
        this@ObjectCache.lock.writeLock().lock()
        val value: Any?
        try {
            value = this@ObjectCache.cache[target]
            // a cached object is handed out only once
            if (value != null) {
                this@ObjectCache.cache.remove(target)
            }
        } finally {
            this@ObjectCache.lock.writeLock().unlock()
        }
        return value
    }

    fun remove(target: Any) {
        this@ObjectCache.lock.writeLock().lock()
        try {
            this@ObjectCache.cache.remove(target)
        } finally {
            this@ObjectCache.lock.writeLock().unlock()
        }
    }

    private fun scheduleClear() {
        // Removing the pending task first keeps at most one clear scheduled; puts at 0 s and 5 s
        // clear the map at 13 s, not 8 s.
        this@ObjectCache.handler.removeCallbacks(this@ObjectCache.clearTask)
        this@ObjectCache.handler.postDelayed(this@ObjectCache.clearTask, 8000)
    }

    companion object {
        private var instance: ObjectCache? = null

        private fun set(value: ObjectCache?) {
            instance = value
        }

        private fun get(): ObjectCache? {
            return instance
        }

        @Synchronized
        fun getInstance(): ObjectCache {
            if (ObjectCache.get() == null) {
                ObjectCache.set(ObjectCache())
            }
            return ObjectCache.get()!!
        }
    }
}
