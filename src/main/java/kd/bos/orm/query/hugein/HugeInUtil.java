/*
 * Finds the IN and NOT IN filters whose distinct value count reaches the temp-table threshold, and
 * rewrites such a filter in place in one of three forms. The temp-table forms return AutoRelease
 * handles that close what the rewrite created. Every form deduplicates the values through
 * QFilterUtil.getWithoutDuplicateInValues. The join form also returns a join-SQL filter for the
 * query's main object, because the original filter is masked to 1=1.
 */
package kd.bos.orm.query.hugein;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilter.QFilterNest;
import kd.bos.orm.query.QFilterUtil;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.xdb.temptable.facade.TemptableFacade;
import kd.bos.xdb.util.Pair;

/**
 * Rewrites of big IN / NOT IN filters so their values no longer travel as SQL parameters: a table
 * variable, a temp table joined to the query, or {@code col IN (SELECT ... FROM temp)}. Reached
 * only when {@link HugeInConfig#isEnableOpt()} is on with a type other than split_in.
 * <p>
 * The filters are rewritten in place: the sub-query form replaces the value by a
 * {@link QParameter} holding the sub-select, the join form masks the filter (1=1) and gives a
 * join-SQL filter instead. No parameter is left behind, so none is marked
 * {@link #REMOVED_PARAMETER}.
 */
public final class HugeInUtil {

    /**
     * Marks a SQL parameter the rewrite took out; SingleQuery drops these (compared with ==).
     */
    public static final Object REMOVED_PARAMETER = new Object();

    private HugeInUtil() {
    }

    /**
     * The IN / NOT IN filters of the chain (its nests at any depth included) whose value count,
     * repeats removed, reaches the temp-table threshold ({@link ORMUtil#toTempTableSize}, the
     * hint's value or {@link HugeInConfig#inThreshold()}). Only plain value lists count: an
     * expression, a sub-query value or a join filter is left alone.
     */
    public static List<QFilter> findOptInFilter(QFilter filterLinks, DBRoute dbRoute, QContext allCtx) {
        List<QFilter> ret = new ArrayList<>();
        if (filterLinks == null) {
            return ret;
        }
        // allCtx may be null, in which case a null hint is passed.
        int threshold = ORMUtil.toTempTableSize(allCtx == null ? null : allCtx.getORMHint());
        if (isOptInFilter(filterLinks, threshold)) {
            ret.add(filterLinks);
        }
        // The nests are checked as well as the head filter; contains keeps a filter that is
        // reached twice from being listed twice.
        for (QFilterNest nest : filterLinks.getNests(true)) {
            QFilter f = nest == null ? null : nest.getFilter();
            if (f != null && isOptInFilter(f, threshold) && !ret.contains(f)) {
                ret.add(f);
            }
        }
        return ret;
    }

    private static boolean isOptInFilter(QFilter filter, int threshold) {
        if (filter.isExpressValue() || filter.isJoinFilter() || filter.isJoinSQLFilter()
                || filter.isOnMetaJoinPropertyFilter() || inKind(filter) == null) {
            return false;
        }
        Object value = filter.getValue();
        if (!(value instanceof Collection) && (value == null || !value.getClass().isArray())) {
            return false;
        }
        // The count is taken after repeats are removed: with a threshold of 5000, a list of 6000
        // values holding 4000 distinct ones is left alone. An empty list never qualifies, even
        // with a threshold of 0.
        int size = QFilterUtil.getWithoutDuplicateInValues(value).length;
        return size > 0 && size >= threshold;
    }

    /**
     * "in" or "not in", else null.
     */
    private static String inKind(QFilter filter) {
        String cp = filter.getCP();
        if (cp == null) {
            return null;
        }
        // Case and spacing are normalized, so "NOT  IN" and " not in " both count as not in.
        cp = cp.trim().toLowerCase(Locale.ENGLISH).replaceAll("\\s+", " ");
        return "in".equals(cp) || "not in".equals(cp) ? cp : null;
    }

    /**
     * Table-variable form, for databases that have them (SQL Server): the whole-number values go
     * as one text parameter that the database splits into a table,
     * {@code col IN (SELECT CAST(value AS BIGINT) FROM STRING_SPLIT(?, ','))}. Other values are
     * left as they are.
     */
    public static void optWithVariableTable(QFilter filter, DBType dbType) {
        Object[] values = QFilterUtil.getWithoutDuplicateInValues(filter.getValue());
        StringBuilder text = new StringBuilder(values.length * 8);
        boolean withNull = false;
        for (Object v : values) {
            if (v == null) {
                withNull = true;
                continue;
            }
            // Any value that is not a whole number, such as a String or a BigDecimal, abandons the
            // rewrite and leaves the filter untouched, even after earlier values were read.
            if (!(v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte
                    || v instanceof BigInteger)) {
                return;
            }
            if (text.length() > 0) {
                text.append(',');
            }
            // The values are joined by commas, so {1, 2, null, 3} gives "1,2,3" with withNull set.
            text.append(v);
        }
        String sql = "SELECT CAST(value AS BIGINT) FROM STRING_SPLIT(?, ',')";
        // A null dropped from the text is added back as a row for NOT IN, because col NOT IN (...,
        // NULL) matches no row. For IN, dropping it changes nothing, since a null list entry never
        // equals a column value.
        if (withNull && "not in".equals(inKind(filter))) {
            sql += " UNION ALL SELECT NULL";
        }
        // The sub-select and the joined text become one QParameter, so the filter binds a single
        // value instead of one per list entry.
        filter.__setValue(new QParameter(sql, text.toString()));
    }

    /**
     * Join form: the values go into a temp table that is inner-joined to the query on the
     * filter's column, and the filter itself becomes 1=1. Only done where it means the same as
     * the IN list: an "in" filter on a stored column of the query, in a chain of AND conditions
     * only (the temp table holds each value once, so no row is repeated).
     *
     * @return the release handle (drops the temp table) and the join filter for the query's main
     *         object {@code fullObjName}, or null when the filter cannot become a join
     */
    public static Pair<AutoRelease, QFilter> optWithTemplateTableAsJoin(QFilter filter, QFilter filterLinks,
            DBRoute dbRoute, Map<String, IDataEntityType> entityTypeCache, DBType dbType, String fullObjName,
            QContext ctx) {
        // Only a plain IN whose chain is ANDed throughout, and which sits in that chain as the
        // head or a nest, becomes a join: an inner join can only narrow the rows, which matches IN
        // under AND alone.
        if (!"in".equals(inKind(filter)) || !isAllAnd(filterLinks) || !inChain(filter, filterLinks)) {
            return null;
        }
        PropertyField pf = filter.__getParsedProperty(ctx);
        // Expressions and multi-language properties keep their IN list, and so do collection
        // properties and anything that is neither simple nor complex.
        if (pf == null || pf.isExpress() || pf.isMultiLangProperty()) {
            return null;
        }
        IDataEntityProperty dp = pf.getPeropertyType();
        if (!(dp instanceof ISimpleProperty) && !(dp instanceof IComplexProperty) || dp instanceof ICollectionProperty) {
            return null;
        }
        String column = pf.toSelectField(false, ctx);
        Object[] values = QFilterUtil.getWithoutDuplicateInValues(filter.getValue());
        // The temp table gets one row per distinct value, with a column typed after the compared
        // column.
        TemptableFacade table = TemptableFacade.create(dbRoute, valueType(pf, values), Arrays.asList(values));
        String tableName = table.getTableName();
        QParameter join = new QParameter("INNER JOIN " + tableName + " " + tableName + " ON " + tableName + '.'
                + table.getColumnName() + " = " + column);
        // Masking comes after the temp table exists, so a failing create leaves the filter as it
        // was.
        filter.maskCurrent();
        // The join filter is built for fullObjName, so it belongs to the main object's SQL; the
        // handle closes the temp table.
        return new Pair<>(release(table), QFilter.joinSQL(fullObjName, join));
    }

    /**
     * Sub-query form: the values go into a temp table and the filter becomes
     * {@code col [NOT] IN (SELECT fid FROM <temp>)}; a null among the values of a NOT IN is kept.
     *
     * @return the release handle (drops the temp table)
     */
    public static AutoRelease optWithTemplateTableAsSubQuery(QFilter filter, DBRoute dbRoute, QContext ctx) {
        Object[] values = QFilterUtil.getWithoutDuplicateInValues(filter.getValue());
        List<PropertyField> fields = filter.__getParsedPropertyFields();
        // A filter over several property fields passes no field, so the table's type comes from
        // the values.
        PropertyField pf = fields.size() == 1 ? fields.get(0) : null;
        TemptableFacade table = TemptableFacade.create(dbRoute, valueType(pf, values), Arrays.asList(values));
        String sql = "SELECT " + table.getColumnName() + " FROM " + table.getTableName();
        // A null in a NOT IN list makes the sub-select return a NULL row, so the rewritten filter
        // matches no row, just as the original list would.
        if ("not in".equals(inKind(filter)) && Arrays.asList(values).contains(null)) {
            sql += " UNION ALL SELECT NULL";
        }
        filter.__setValue(new QParameter(sql));
        return release(table);
    }

    private static AutoRelease release(TemptableFacade table) {
        // A method reference: closing the handle closes the facade, and onQueried keeps its empty
        // default.
        return table::close;
    }

    private static boolean isAllAnd(QFilter filterLinks) {
        for (QFilterNest nest : filterLinks.getNests(true)) {
            // A null nest is skipped; any link that is not AND makes the whole chain ineligible.
            if (nest != null && !nest.isAnd()) {
                return false;
            }
        }
        return true;
    }

    private static boolean inChain(QFilter filter, QFilter filterLinks) {
        // Membership is decided by identity, not equals.
        if (filter == filterLinks) {
            return true;
        }
        for (QFilterNest nest : filterLinks.getNests(true)) {
            if (nest != null && nest.getFilter() == filter) {
                return true;
            }
        }
        return false;
    }

    /**
     * The Java type of the compared column (a reference compares the referenced primary key), so
     * the temp table column has the column's type; else the type of the first value.
     */
    private static Class<?> valueType(PropertyField pf, Object[] values) {
        IDataEntityProperty dp = pf == null || pf.isExpress() ? null : pf.getPeropertyType();
        // A reference is typed by its referenced primary key, so a reference to a type with a Long
        // key gives Long.
        if (dp instanceof IComplexProperty) {
            IDataEntityType ref = ((IComplexProperty) dp).getComplexType();
            dp = ref == null ? null : ref.getPrimaryKey();
        }
        if (dp instanceof ISimpleProperty && !(dp instanceof ICollectionProperty)) {
            Class<?> type = dp.getPropertyType();
            // Only these column types are used; any other type falls through to the class of the
            // values.
            if (type == Long.class || type == long.class || type == Integer.class || type == int.class
                    || type == Short.class || type == short.class || type == String.class
                    || type == BigDecimal.class) {
                return type;
            }
        }
        // The class of the first non-null value is used; empty or all-null values give String.
        for (Object v : values) {
            if (v != null) {
                return v.getClass();
            }
        }
        return String.class;
    }
}
