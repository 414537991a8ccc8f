/*
 * Hands out the general full-text query client for every entity; the entity name is not used, so
 * all entities share one search target.
 */
package kd.bos.orm.datasync.query;

import kd.bos.fulltext.FullTextFactory;
import kd.bos.fulltext.FullTextQuery;

/**
 * The search client of an entity's data sync target. Only reached when
 * {@code DataSyncAgent.isQueryEnable} is true.
 */
public final class DtsQueryFactory {

    private DtsQueryFactory() {
    }

    public static FullTextQuery getFullTextQuery(String entityName) {
        return FullTextFactory.getFullTextQuery();
    }
}
