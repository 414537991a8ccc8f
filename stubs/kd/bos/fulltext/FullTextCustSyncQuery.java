/* Stand-in for the host platform's full-text search library (kd.bos.fulltext): full-text query of entities with a custom index sync. */
package kd.bos.fulltext;

/**
 * Full-text query of entities whose index is filled by a custom synchronization.
 */
public interface FullTextCustSyncQuery {

    /**
     * @return whether the entity has a custom full-text index
     */
    boolean isConfigFullText(String entityName);

    /**
     * @return the primary keys matching the filter
     */
    String[] query(String entityName, FTFilter filter);
}
