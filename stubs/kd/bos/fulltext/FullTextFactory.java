/* Stand-in for the host platform's full-text search library (kd.bos.fulltext): its clients answer from the stored rows. */
package kd.bos.fulltext;

/**
 * Gives the full-text search clients, both answered by {@link StoredRowsFullTextQuery}: the
 * search-engine query, and the query of entities with a custom index (those named in the system
 * property "fulltext.custsync.entities").
 */
public final class FullTextFactory {

    private static final StoredRowsFullTextQuery STORED_ROWS = new StoredRowsFullTextQuery();

    private FullTextFactory() {
    }

    public static FullTextCustSyncQuery getFullTextCustSyncQuery() {
        return STORED_ROWS;
    }

    public static FullTextQuery getFullTextQuery() {
        return STORED_ROWS;
    }
}
