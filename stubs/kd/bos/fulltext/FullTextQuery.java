/* Stand-in for the host platform's full-text search library (kd.bos.fulltext): the search-engine query client (StoredRowsFullTextQuery answers it). */
package kd.bos.fulltext;

import java.util.List;

/**
 * Queries a full-text index of an entity.
 */
public interface FullTextQuery {

    /**
     * @return the primary keys matching the filter
     */
    String[] query(String entityName, FTFilter filter);

    /**
     * @param searchAfterValues sort values of the last hit of the previous page; null for the
     *            first page
     */
    List<FTRowData> searchAfter(String entityName, String pkField, FTFilter filter, String[] sortFields, int pageSize,
            Object[] searchAfterValues);

    /**
     * @param pageNo 1 for the first page
     */
    List<FTRowData> search(String entityName, String pkField, FTFilter filter, int pageNo, int pageSize);
}
