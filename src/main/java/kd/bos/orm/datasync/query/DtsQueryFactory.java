package kd.bos.orm.datasync.query;

import kd.bos.fulltext.FullTextQuery;

/**
 * The search client of an entity's data sync target. Only reached when
 * {@code DataSyncAgent.isQueryEnable} is true; no data sync service runs with this library, so there
 * is no target to query.
 */
public final class DtsQueryFactory {

    private DtsQueryFactory() {
    }

    public static FullTextQuery getFullTextQuery(String entityName) {
        throw new IllegalStateException("No data sync target is configured for entity " + entityName);
    }
}
