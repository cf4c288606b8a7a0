/*
 * Covers StopWatch's elapsed time, measured from a start time in milliseconds to the moment stop
 * is called, and Flag's state seen across threads. The timing checks use bounds, not exact values,
 * because real time passes between the calls.
 */
package app.timing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class StopWatchTest {

    @Test
    public void elapsedRunsFromTheStartTimeToStop() {
        // Built as if started 5000 ms ago, so stop must measure at least 5000.
        StopWatch watch = new StopWatch(System.currentTimeMillis() - 5000);
        watch.stop();
        assertTrue(watch.elapsed() >= 5000);
    }

    @Test
    public void startMeasuresAgainFromNow() {
        StopWatch watch = new StopWatch(System.currentTimeMillis() - 5000);
        // start moves the start time to now, dropping the 5000 ms head start.
        watch.start();
        watch.stop();
        assertTrue(watch.elapsed() >= 0 && watch.elapsed() < 5000);
    }

    /** Click throttles (stop, then act if elapsed >= limit, then start) let the first action through. */
    @Test
    public void aNewWatchCountsFromTimeZero() {
        StopWatch watch = new StopWatch();
        watch.stop();
        // Asserts that a no-argument watch already exceeds a 1000 ms limit on its first stop.
        assertTrue(watch.elapsed() >= 1000);
    }

    @Test
    public void aFlagSetOnOneThreadIsSeenOnAnother() throws Exception {
        final Flag flag = new Flag();
        assertFalse(flag.isEnabled());

        ExecutorService executor = Executors.newSingleThreadExecutor();
        // enable and disable run on the executor's thread. Each get blocks until its task
        // finishes, or fails after 5 seconds, before this thread reads the flag.
        executor.submit(flag::enable).get(5, TimeUnit.SECONDS);
        assertTrue(flag.isEnabled());
        executor.submit(flag::disable).get(5, TimeUnit.SECONDS);
        executor.shutdown();
        assertFalse(flag.isEnabled());
    }
}
