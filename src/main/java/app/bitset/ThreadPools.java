/*
 * Holds process-wide background execution resources: a shared ThreadPoolExecutor whose threads get
 * sequentially numbered names from a custom factory, and a background-priority HandlerThread
 * started once when the class loads. isPreHoneycomb records whether the device API level is below
 * Honeycomb.
 */
package app.bitset;

import android.os.HandlerThread;
import android.os.Process;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

    public final static boolean isPreHoneycomb =
        android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB;

    private static final ThreadFactory threadFactory = new ThreadFactory() {
        // Specifing a tag for threads in ThreadPoolExecutor with custom ThreadFactory
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(final Runnable runnable) {
            return new Thread(runnable, "ThreadUT #" + threadNumber.getAndIncrement());
        }
    };

    /**
     * A SynchronousQueue stores no tasks, so each submission either goes to an idle thread or
     * starts a new one, up to 128; past that the executor rejects the task.
     */
    private static final BlockingQueue<Runnable> workQueue = new SynchronousQueue<Runnable>();

    /**
     * Two core threads stay alive; extra threads end after 3 idle seconds.
     */
    public static final ThreadPoolExecutor executor =
        new ThreadPoolExecutor(2, 128, 3, TimeUnit.SECONDS, workQueue, threadFactory);

    private static final HandlerThread handlerThread =
        new HandlerThread("workHandler", Process.THREAD_PRIORITY_BACKGROUND);

    static {
        // Starting in the static initializer means the thread is running before getHandlerThread
        // can first return it, so its Looper can back a Handler.
        handlerThread.start();
    }

    public static HandlerThread getHandlerThread() {
        return handlerThread;
    }
}
