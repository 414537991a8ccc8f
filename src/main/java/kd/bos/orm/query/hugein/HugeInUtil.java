package kd.bos.orm.query.hugein;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.xdb.util.Pair;

/**
 * Rewrites of big IN / NOT IN filters so their values no longer travel as SQL parameters: a table
 * variable, a temp table joined to the query, or {@code col IN (SELECT ... FROM temp)}. Reached
 * only when {@link HugeInConfig#isEnableOpt()} is on with a type other than split_in.
 */
public final class HugeInUtil {

    /**
     * Marks a SQL parameter the rewrite took out; SingleQuery drops these (compared with ==).
     */
    public static final Object REMOVED_PARAMETER = new Object() {
        @Override
        public String toString() {
            return "REMOVED_PARAMETER";
        }
    };

    private HugeInUtil() {
    }

    /**
     * The IN / NOT IN filters of the chain (AND nests included) whose value count exceeds the
     * temp-table threshold.
     */
    public static List<QFilter> findOptInFilter(QFilter filterLinks, DBRoute dbRoute, QContext allCtx) {
        throw new UnsupportedOperationException("pending: HugeInUtil.findOptInFilter");
    }

    public static void optWithVariableTable(QFilter filter, DBType dbType) {
        throw new UnsupportedOperationException("pending: HugeInUtil.optWithVariableTable");
    }

    /**
     * @return the release handle and the join filter, or null when the filter cannot become a join
     */
    public static Pair<AutoRelease, QFilter> optWithTemplateTableAsJoin(QFilter filter, QFilter filterLinks,
            DBRoute dbRoute, Map<String, IDataEntityType> entityTypeCache, DBType dbType, String fullObjName,
            QContext ctx) {
        throw new UnsupportedOperationException("pending: HugeInUtil.optWithTemplateTableAsJoin");
    }

    /**
     * @return the release handle, or null when nothing was done
     */
    public static AutoRelease optWithTemplateTableAsSubQuery(QFilter filter, DBRoute dbRoute, QContext ctx) {
        throw new UnsupportedOperationException("pending: HugeInUtil.optWithTemplateTableAsSubQuery");
    }
}
