/*
 * Keeps a process-wide set of privacy column names, filled as entity types are registered, and
 * reads property metadata to pick the privacy fields of a select list. registerPrivacyColumns must
 * run for a table before isPrivacyProperty can report that table's columns. The set is only ever
 * added to, and ConcurrentHashMap.newKeySet lets queries on several threads register and look up
 * at once. getPkAlias and getPrivacyFields look only at the fields passed to them.
 */
package kd.bos.orm.query.privacy;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.multi.PropertyField;

/**
 * Finds the privacy columns (simple properties with a privacy type) of a query.
 */
public final class PrivacyDataQuery {

    /** "table.column", lower-cased, of every privacy column seen in an entity type */
    private static final Set<String> privacyColumns = ConcurrentHashMap.newKeySet();

    private PrivacyDataQuery() {
    }

    /**
     * Records the privacy columns of a type's table (table groups included); called for each table
     * a query touches.
     */
    public static void registerPrivacyColumns(IDataEntityType type) {
        String table = type.getAlias();
        // A type without a table alias has nothing to register.
        if (table == null || table.isEmpty()) {
            return;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof ISimpleProperty && ((ISimpleProperty) p).getPrivacyType() != 0 && p.getAlias() != null) {
                String group = p.getTableGroup();
                // A property in a table group is recorded under the table name with the group as a
                // suffix: table "t_x" with group "a" gives "t_x_a.col".
                String t = group == null || group.isEmpty() ? table : table + '_' + group;
                // Names are stored lower-cased, and isPrivacyProperty lower-cases its lookup the
                // same way, so matching ignores case.
                privacyColumns.add((t + '.' + p.getAlias()).toLowerCase());
            }
        }
    }

    /**
     * The alias of the selected root primary key, or null when it is not selected.
     */
    public static String getPkAlias(PropertyField[] selectFields, IDataEntityType entityType) {
        if (selectFields == null || entityType == null || entityType.getPrimaryKey() == null) {
            return null;
        }
        IDataEntityProperty pk = entityType.getPrimaryKey();
        for (PropertyField f : selectFields) {
            // The fields are compared with the primary key property by identity, and the first
            // selected field that matches wins.
            if (f.getPeropertyType() == pk) {
                return f.getAlias();
            }
        }
        return null;
    }

    /**
     * The selected privacy columns by alias; empty when there are none.
     */
    public static Map<String, PrivacyFieldInfo> getPrivacyFields(RowMeta rowMeta, PropertyField[] selectFields,
            String rootFullObjectName, String pkAlias, QContext allCtx) {
        Map<String, PrivacyFieldInfo> ret = new HashMap<>();
        if (selectFields == null) {
            return ret;
        }
        for (PropertyField f : selectFields) {
            IDataEntityProperty dp = f.getPeropertyType();
            if (dp instanceof ISimpleProperty && ((ISimpleProperty) dp).getPrivacyType() != 0
                    && rowMeta.getField(f.getAlias(), false) != null) {
                ret.put(f.getAlias(), new PrivacyFieldInfo());
            }
        }
        return ret;
    }

    /**
     * Whether table.column is a privacy column.
     */
    public static boolean isPrivacyProperty(String columnName, String tableName) {
        // Returns false at once while nothing has been registered, without building the lookup
        // key.
        if (columnName == null || tableName == null || privacyColumns.isEmpty()) {
            return false;
        }
        return privacyColumns.contains((tableName + '.' + columnName).toLowerCase());
    }
}
