/*
 * Carries no state: the constructor ignores its argument, so EMPTY and any instance built from a
 * list behave alike.
 */
package kd.bos.orm.query.cache;

/**
 * The entities whose sub-query results may be cached, from {@code ORMHint.setCacheQueryObjects}:
 * a comma-separated list of entity names. No sub-query result is cached (see
 * {@link CacheableLazyQueryHashJoinDataSet}), so nothing of the list is kept.
 */
public class CacheQueryObjects {

    public static final CacheQueryObjects EMPTY = new CacheQueryObjects(null);

    public CacheQueryObjects(String spec) {
    }
}
