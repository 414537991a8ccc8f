/*
 * Static helper that hands a single query to its own peeking run, tagged with ALGO_KEY and a
 * read-ahead count taken from the context.
 */
package kd.bos.orm.query.cache;

import kd.bos.db.PeekingDataSet;
import kd.bos.orm.query.multi.SingleQuery;

/**
 * Lazily run sub-query of a hash join, peeked ahead. Rows are not cached: every call runs the
 * query.
 */
public class CacheableLazyQueryHashJoinDataSet {

    private static final String ALGO_KEY = "ORM.CacheableLazyQueryHashJoinDataSet";

    private CacheableLazyQueryHashJoinDataSet() {
    }

    /**
     * The query's rows, the first {@code ctx.getRoleOnCostThreshold()} (at least one) read ahead.
     */
    public static PeekingDataSet queryPeekingForHashJoin(SingleQuery query, QueryHashJoinDataSetContext ctx) {
        // Math.max keeps the count at one or more, so a threshold of 0 or -5 still peeks one row.
        return query.queryPeeking(ALGO_KEY, Math.max(1, ctx.getRoleOnCostThreshold()));
    }
}
