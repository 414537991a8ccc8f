/*
 * Each thread has its own counters through the ThreadLocal; callers bracket work with begin/end
 * calls of one kind and call dumpStat to log each kind's count and total milliseconds. The Counter
 * methods are synchronized, so reading the totals while the owning thread updates them is
 * consistent.
 */
package kd.bos.orm.impl;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Per-thread cost counters of the ORM: whole operations (trace), the SQL part of them and metadata
 * loading. Calls nest (an ORM call may run inside another), so only the outermost span of each kind
 * is timed. Diagnostic only: nothing here throws.
 */
public final class ORMCostStat {

    private static final Log log = LogFactory.getLog("ORM");

    /**
     * Created the first time a thread calls get; the totals then grow for the life of the thread,
     * as nothing here resets them.
     */
    private static final ThreadLocal<ORMCostStat> current = ThreadLocal.withInitial(ORMCostStat::new);

    private final Counter trace = new Counter();

    private final Counter sql = new Counter();

    private final Counter meta = new Counter();

    private ORMCostStat() {
    }

    /**
     * The current thread's counters.
     */
    public static ORMCostStat get() {
        return current.get();
    }

    public void beginTrace() {
        trace.begin();
    }

    public void endTrace() {
        trace.end();
    }

    public void beginSql() {
        sql.begin();
    }

    public void endSql() {
        sql.end();
    }

    /**
     * Returns this so a caller can chain ORMCostStat.get().beginMeta().
     */
    public ORMCostStat beginMeta() {
        meta.begin();
        return this;
    }

    public void endMeta() {
        meta.end();
    }

    /**
     * Writes the totals to the log.
     */
    public void dumpStat() {
        try {
            log.info("ORM cost stat: trace " + trace + ", sql " + sql + ", meta " + meta);
        } catch (RuntimeException e) {
            // diagnostic only
        }
    }

    private static final class Counter {
        private int depth;
        private long begin;
        private long count;
        private long nanos;

        /**
         * Only the step from depth 0 to 1 records the start time; inner begins only raise the
         * depth. E.g. begin, begin, end, end counts one call, timed from the first begin to the
         * last end.
         */
        synchronized void begin() {
            if (depth++ == 0) {
                begin = System.nanoTime();
            }
        }

        synchronized void end() {
            // An end without a begin is ignored; a negative depth would stop the next begin from
            // seeing 0, so no later span would be timed.
            if (depth == 0) {
                return;
            }
            if (--depth == 0) {
                count++;
                nanos += System.nanoTime() - begin;
            }
        }

        @Override
        public synchronized String toString() {
            // Nanoseconds are shown as whole milliseconds by truncation, so 1999999 ns shows as 1
            // ms.
            return count + " times, " + (nanos / 1000000) + " ms";
        }
    }
}
