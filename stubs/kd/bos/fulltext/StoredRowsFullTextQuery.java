/* Stand-in for the search engine behind the host platform's full-text search library (kd.bos.fulltext): no search
 * server runs here, so its index is read from the entity's stored rows in the database. */
package kd.bos.fulltext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.query.ORMEntityInvokerImpl;
import kd.bos.lang.Lang;

/**
 * Answers full-text queries from the rows a sync service would have indexed: the entity's rows in
 * the database. The entity type and its columns come from the metadata service stand-in; a dotted
 * name ("bill.entry") names the rows of a collection. A condition compares a property's column as
 * text: LIKE contains the value, EQ equals it, ISNULL finds no value. A language value is read from
 * the entity's language table in that language, a "&lt;property&gt;_###GL" property from the
 * property's column. No pinyin index is kept, so a pinyin value matches nothing. Hits are sorted by
 * the primary key, which is also their sort value. The entities named in the system property
 * {@value #CUST_SYNC_ENTITIES} (comma-separated) have a custom index.
 */
final class StoredRowsFullTextQuery implements FullTextQuery, FullTextCustSyncQuery {

    private static final String CUST_SYNC_ENTITIES = "fulltext.custsync.entities";

    private static final String GL_SUFFIX = "_###GL";

    @Override
    public boolean isConfigFullText(String entityName) {
        for (String name : System.getProperty(CUST_SYNC_ENTITIES, "").split(",")) {
            if (name.trim().equalsIgnoreCase(entityName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String[] query(String entityName, FTFilter filter) {
        List<String> ids = new ArrayList<>();
        for (FTRowData hit : find(entityName, filter, null, -1, 0)) {
            ids.add(hit.getPkId());
        }
        return ids.toArray(new String[0]);
    }

    @Override
    public List<FTRowData> searchAfter(String entityName, String pkField, FTFilter filter, String[] sortFields,
            int pageSize, Object[] searchAfterValues) {
        return find(entityName, filter, searchAfterValues == null ? null : searchAfterValues[0], pageSize, 0);
    }

    @Override
    public List<FTRowData> search(String entityName, String pkField, FTFilter filter, int pageNo, int pageSize) {
        // pkField is ignored here too, and a page is cut from the key-ordered rows by offset; page
        // 3 with a page size of 20, for example, skips (3 - 1) * 20 = 40 rows.
        return find(entityName, filter, null, pageSize, (pageNo - 1) * pageSize);
    }

    /**
     * The hits after the key {@code after} (when not null), at most {@code limit} of them (all when
     * negative) from the offset on.
     */
    private static List<FTRowData> find(String entityName, FTFilter filter, Object after, int limit, int offset) {
        String[] path = entityName.split("\\.");
        IDataEntityType root = new ORMEntityInvokerImpl().getDataEntityType(path[0]);
        IDataEntityType type = root;
        for (int i = 1; i < path.length; i++) {
            type = ((ICollectionProperty) property(type, path[i])).getItemType();
        }
        String pk = "A." + type.getPrimaryKey().getAlias();
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ").append(pk).append(" FROM ").append(type.getAlias())
                .append(" A WHERE ");
        appendFilter(sql, params, type, filter);
        if (after != null) {
            sql.append(" AND ").append(pk).append(" > ?");
            params.add(after);
        }
        sql.append(" ORDER BY ").append(pk);
        if (limit >= 0) {
            sql.append(" LIMIT ? OFFSET ?");
            params.add(limit);
            params.add(offset);
        }
        return DB.query(DBRoute.of(root.getDBRouteKey()), sql.toString(), params.toArray(), rs -> {
            List<FTRowData> hits = new ArrayList<>();
            while (rs.next()) {
                hits.add(new Hit(rs.getObject(1)));
            }
            return hits;
        });
    }

    /** The filter's condition, then each joined filter applied to all before it. */
    private static void appendFilter(StringBuilder sql, List<Object> params, IDataEntityType type, FTFilter filter) {
        int start = sql.length();
        appendCondition(sql, params, type, filter);
        for (Map.Entry<Boolean, FTFilter> joined : filter.joined) {
            sql.insert(start, '(').append(joined.getKey() ? " OR " : " AND ");
            appendFilter(sql, params, type, joined.getValue());
            sql.append(')');
        }
    }

    private static void appendCondition(StringBuilder sql, List<Object> params, IDataEntityType type, FTFilter filter) {
        FTValue value = filter.value;
        if (value.pinyin) {
            sql.append("(1=0)");
        } else if (filter.compare == FTCompare.ISNULL) {
            sql.append('(');
            appendColumn(sql, params, type, filter.property, value);
            sql.append(" IS NULL)");
        } else {
            Object[] values = value.getValues();
            sql.append(values.length == 0 ? "(1=0" : "(");
            for (int i = 0; i < values.length; i++) {
                sql.append(i == 0 ? "" : value.or ? " OR " : " AND ").append("CAST(");
                appendColumn(sql, params, type, filter.property, value);
                sql.append(" AS VARCHAR) ").append(filter.compare == FTCompare.LIKE ? "LIKE ?" : "= ?");
                params.add(filter.compare == FTCompare.LIKE ? "%" + values[i] + "%" : String.valueOf(values[i]));
            }
            sql.append(')');
        }
    }

    /** The property's value in row A: its column, its split table's column or its language row's column. */
    private static void appendColumn(StringBuilder sql, List<Object> params, IDataEntityType type, String property,
            FTValue value) {
        String name = property.endsWith(GL_SUFFIX) ? property.substring(0, property.length() - GL_SUFFIX.length())
                : property;
        IDataEntityProperty p = property(type, name);
        String pk = type.getPrimaryKey().getAlias();
        if (value.localized) {
            ICollectionProperty locale = null;
            for (IDataEntityProperty candidate : type.getProperties()) {
                if (candidate instanceof DynamicLocaleProperty) {
                    locale = (ICollectionProperty) candidate;
                }
            }
            IDataEntityType localeType = locale.getItemType();
            String fk = locale.getFkFieldName() == null || locale.getFkFieldName().isEmpty() ? pk
                    : locale.getFkFieldName();
            sql.append("(SELECT L.").append(property(localeType, name).getAlias()).append(" FROM ")
                    .append(localeType.getAlias()).append(" L WHERE L.").append(fk).append(" = A.").append(pk)
                    .append(" AND L.").append(property(localeType, "localeid").getAlias()).append(" = ?)");
            params.add(String.valueOf(value.lang == null ? Lang.get() : value.lang));
        } else if (p.getTableGroup() == null || p.getTableGroup().isEmpty()) {
            sql.append("A.").append(p.getAlias());
        } else {
            sql.append("(SELECT G.").append(p.getAlias()).append(" FROM ").append(type.getAlias()).append('_')
                    .append(p.getTableGroup()).append(" G WHERE G.").append(pk).append(" = A.").append(pk).append(')');
        }
    }

    private static IDataEntityProperty property(IDataEntityType type, String name) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no property " + name);
    }

    private static final class Hit implements FTRowData {

        private final Object key;

        Hit(Object key) {
            this.key = key;
        }

        @Override
        public String getPkId() {
            return String.valueOf(key);
        }

        @Override
        public Object[] getSortValues() {
            return new Object[] { key };
        }
    }
}
