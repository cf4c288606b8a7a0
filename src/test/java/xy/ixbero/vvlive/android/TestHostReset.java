package xy.ixbero.vvlive.android;

import com.bumptech.glide.Glide;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;

/**
 * Before each Robolectric test (META-INF/services): App builds Glide on a background thread; when a
 * test ends while that thread is still building it, the build fails and Glide 4.8 keeps its
 * "initializing" flag set with no instance, which would fail every later Glide.get() of the test JVM
 * (one App per test here, one per process on a device). The flag of such a failed build is cleared.
 */
public final class TestHostReset implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        synchronized (Glide.class) {
            try {
                Field glide = Glide.class.getDeclaredField("glide");
                Field initializing = Glide.class.getDeclaredField("isInitializing");
                glide.setAccessible(true);
                initializing.setAccessible(true);
                if (glide.get(null) == null) {
                    initializing.setBoolean(null, false);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
