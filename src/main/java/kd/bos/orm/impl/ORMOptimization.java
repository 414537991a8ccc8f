/*
 * A plain holder of flags and two thresholds. The defaults are set in the field initialisers: the
 * optimizer is on, same-database joins, join reduction and the PK and cost roles are on, and both
 * forced push-down options are off. The setters store any value without checks and nothing is
 * synchronised, so a change made while a query runs on another thread may not be seen.
 */
package kd.bos.orm.impl;

/**
 * ORM 优化选项: the switches and thresholds the multi-table query optimizer reads. One instance per
 * ORM object, changed through {@code ORM.optimization()}.
 */
public class ORMOptimization {

    /**
     * Defaults to false, so the optimizer runs unless a caller turns it off.
     */
    private boolean turnOff = false;

    private boolean joinInSameDatabase = true;

    private boolean reduceUnnessesaryJoin = true;

    private boolean roleOnPK = true;

    private boolean roleOnCost = true;

    private boolean forcePushEnabled = false;

    private boolean forcePushToRoot = false;

    /**
     * Default 10000; any int is stored, including zero or negative values.
     */
    private int roleOnCostThreshold = 10000;

    /**
     * Default 5000, stored without range checks.
     */
    private int rootForcePushDownCostThreshold = 5000;

    /**
     * With the optimizer off, every node is queried alone and joined in memory.
     */
    public boolean isTurnOff() {
        return turnOff;
    }

    public void setTurnOff(boolean turnOff) {
        this.turnOff = turnOff;
    }

    /**
     * Whether joins whose tables live in one database are merged into one SQL.
     */
    public boolean isJoinInSameDatabase() {
        return joinInSameDatabase;
    }

    public void setJoinInSameDatabase(boolean joinInSameDatabase) {
        this.joinInSameDatabase = joinInSameDatabase;
    }

    /**
     * Whether joins only needed for a reference id are dropped.
     */
    public boolean isReduceUnnessesaryJoin() {
        return reduceUnnessesaryJoin;
    }

    public void setReduceUnnessesaryJoin(boolean reduceUnnessesaryJoin) {
        this.reduceUnnessesaryJoin = reduceUnnessesaryJoin;
    }

    /**
     * Whether a node may be queried by the primary keys found by another node.
     */
    public boolean isRoleOnPK() {
        return roleOnPK;
    }

    public void setRoleOnPK(boolean roleOnPK) {
        this.roleOnPK = roleOnPK;
    }

    /**
     * Whether nodes are ordered by their peeked row counts.
     */
    public boolean isRoleOnCost() {
        return roleOnCost;
    }

    public void setRoleOnCost(boolean roleOnCost) {
        this.roleOnCost = roleOnCost;
    }

    /**
     * Off unless a caller sets it; the setter does not check it against forcePushToRoot.
     */
    public boolean isForcePushEnabled() {
        return forcePushEnabled;
    }

    public void setForcePushEnabled(boolean forcePushEnabled) {
        this.forcePushEnabled = forcePushEnabled;
    }

    public boolean isForcePushToRoot() {
        return forcePushToRoot;
    }

    public void setForcePushToRoot(boolean forcePushToRoot) {
        this.forcePushToRoot = forcePushToRoot;
    }

    /**
     * Peek size of the cost pass: a node with fewer rows than this drives the others.
     */
    public int getRoleOnCostThreshold() {
        return roleOnCostThreshold;
    }

    public void setRoleOnCostThreshold(int roleOnCostThreshold) {
        this.roleOnCostThreshold = roleOnCostThreshold;
    }

    public int getRootForcePushDownCostThreshold() {
        return rootForcePushDownCostThreshold;
    }

    public void setRootForcePushDownCostThreshold(int rootForcePushDownCostThreshold) {
        this.rootForcePushDownCostThreshold = rootForcePushDownCostThreshold;
    }
}
