package xy.ixbero.vvlive.android;

import com.bumptech.glide.Glide;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;

import io.reactivex.schedulers.Schedulers;

/**
 * Before each Robolectric test (META-INF/services), what one process keeps across the app's life but
 * each test starts anew (on a device there is one App per process):
 * - RxJava's schedulers restart. A worker thread a finished test left blocked (a Glide future waiting
 *   for a main-looper message that the test's end dropped) would hold every later task given to it.
 * - Glide is built anew for the test's App: one built for an earlier test's App can leave a later
 *   test's blocking loads waiting for good. The old instance is only let go (its engine stays up for
 *   what still holds it). App builds Glide on a background thread; when a test ends while that thread
 *   is still building it, the build fails and Glide 4.8 keeps its "initializing" flag set with no
 *   instance, which would fail every later Glide.get(): the flag is cleared too.
 */
public final class TestHostReset implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        Schedulers.shutdown();
        Schedulers.start();
        synchronized (Glide.class) {
            try {
                Field glide = Glide.class.getDeclaredField("glide");
                Field initializing = Glide.class.getDeclaredField("isInitializing");
                glide.setAccessible(true);
                initializing.setAccessible(true);
                glide.set(null, null);
                initializing.setBoolean(null, false);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
