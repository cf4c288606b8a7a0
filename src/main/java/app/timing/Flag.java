/*
 * Wraps an AtomicBoolean that starts false, so writes from enable or disable are seen by isEnabled
 * calls on other threads.
 */
package app.timing;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A thread-safe on/off flag.
 */
public class Flag {

    private AtomicBoolean enabled = new AtomicBoolean(false);

    public void enable() {
        enabled.set(true);
    }

    public void disable() {
        enabled.set(false);
    }

    public boolean isEnabled() {
        return enabled.get();
    }
}
