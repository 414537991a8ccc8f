package kd.bos.orm.query.cache;

import kd.bos.db.PeekingDataSet;
import kd.bos.orm.query.multi.SingleQuery;

/**
 * Lazily run sub-query of a hash join, peeked ahead; rows of entities listed in the hint's
 * cache-query objects may be reused for the same SQL and parameters.
 */
public class CacheableLazyQueryHashJoinDataSet {

    private CacheableLazyQueryHashJoinDataSet() {
    }

    public static PeekingDataSet queryPeekingForHashJoin(SingleQuery query, QueryHashJoinDataSetContext ctx) {
        throw new UnsupportedOperationException("pending: CacheableLazyQueryHashJoinDataSet.queryPeekingForHashJoin");
    }
}
