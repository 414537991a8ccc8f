/* Stand-in for the host platform's metrics library (kd.bos.metric): a timer; telemetry only, nothing is reported. */
package kd.bos.metric;

/**
 * A timer metric. Timings are measured but not reported anywhere.
 */
public class Timer {

    public Context time() {
        return new Context();
    }

    /**
     * One running timing.
     */
    public static class Context {

        private final long start = System.nanoTime();

        /**
         * @return the elapsed time in nanoseconds
         */
        public long stop() {
            return System.nanoTime() - start;
        }
    }
}
