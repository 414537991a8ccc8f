/*
 * Immutable holder of one integer, the peek-ahead count, which CacheableLazyQueryHashJoinDataSet
 * raises to one when it is lower.
 */
package kd.bos.orm.query.cache;

/**
 * Settings of one lazy hash-join query.
 */
public class QueryHashJoinDataSetContext {

    private final int roleOnCostThreshold;

    public QueryHashJoinDataSetContext(int roleOnCostThreshold) {
        this.roleOnCostThreshold = roleOnCostThreshold;
    }

    /**
     * The number of rows peeked ahead.
     */
    public int getRoleOnCostThreshold() {
        return roleOnCostThreshold;
    }
}
