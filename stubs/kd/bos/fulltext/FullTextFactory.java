/* Stand-in for the host platform's full-text search library (kd.bos.fulltext): no full-text service is configured. */
package kd.bos.fulltext;

/**
 * Gives the full-text services. No full-text service is configured: no entity has a custom index,
 * so keyword filters fall back to database LIKE.
 */
public final class FullTextFactory {

    private static final FullTextCustSyncQuery NOT_CONFIGURED = new FullTextCustSyncQuery() {
        @Override
        public boolean isConfigFullText(String entityName) {
            return false;
        }

        @Override
        public String[] query(String entityName, FTFilter filter) {
            return new String[0];
        }
    };

    private FullTextFactory() {
    }

    public static FullTextCustSyncQuery getFullTextCustSyncQuery() {
        return NOT_CONFIGURED;
    }
}
