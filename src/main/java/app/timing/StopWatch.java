/*
 * Measures wall-clock milliseconds: start and stop each record System.currentTimeMillis, and
 * elapsed just subtracts the stored values, so with neither called it returns 0.
 */
package app.timing;

public class StopWatch {

    /**
     * Each thread gets its own StopWatch on its first get, built through create.
     */
    private static ThreadLocal<StopWatch> local = new ThreadLocal<StopWatch>() {
        @Override
        protected StopWatch initialValue() {
            return create();
        }

        protected StopWatch create() {
            return new StopWatch();
        }
    };

    private long startTime = 0;
    private long stopTime = 0;

    public StopWatch(long t) {this.startTime = t;}

    public StopWatch() {this(0);}

    public void start() {
        startTime = System.currentTimeMillis();
    }

    public void stop() {
        stopTime = System.currentTimeMillis();
    }

    public long elapsed() {
        return stopTime - startTime;
    }
}
