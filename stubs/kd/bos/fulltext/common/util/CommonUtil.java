/* Stand-in for the host platform's full-text search library (kd.bos.fulltext.common.util): full-text paging settings. */
package kd.bos.fulltext.common.util;

/**
 * Full-text search settings.
 */
public final class CommonUtil {

    private CommonUtil() {
    }

    /**
     * @return the number of hits read per page (the usual search-engine result window)
     */
    public static int getMaxMatchSize() {
        return 10000;
    }
}
