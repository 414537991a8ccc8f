/* Stand-in for the host platform's entity metadata (kd.bos.dataentity.metadata.database): the table mapping of an entity type. */
package kd.bos.dataentity.metadata.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * The tables and columns of an entity type, built from its metadata:
 * <ul>
 * <li>the main table is the type's alias; its columns are the aliases of its properties (the
 * primary key first); a property with a table group goes to the split table
 * "&lt;alias&gt;_&lt;group&gt;", keyed by the same primary-key column;</li>
 * <li>a reference property's column (its alias) holds the referenced object's primary key;</li>
 * <li>each stored collection property gives an item table named by its item type's alias (plus
 * "_&lt;group&gt;" when the collection property has a table group): the item type's primary key,
 * the parent-relation column (the collection property's FK field name, else the owner's
 * primary-key column name), then the item type's columns. Entries, sub-entries, locale rows
 * (table "&lt;table&gt;_L" with pkid, FLocaleId and the translations) and multi-select base data
 * all follow this rule;</li>
 * <li>properties without alias or marked not stored have no column; of two properties with the
 * same column the first wins.</li>
 * </ul>
 * Tables are listed parents first.
 */
public class DataEntityTypeMap {

    private final List<DbMetadataTable> tables = new ArrayList<>();

    private DbMetadataTable rootTable;

    private DataEntityTypeMap() {
    }

    /** Builds the mapping of an entity type (from its current metadata). */
    public static DataEntityTypeMap build(IDataEntityType dataEntityType) {
        DataEntityTypeMap map = new DataEntityTypeMap();
        map.rootTable = map.addTables(dataEntityType, dataEntityType.getAlias(), null, null, 0);
        return map;
    }

    /** The main table. */
    public DbMetadataTable getRootTable() {
        return rootTable;
    }

    /** All tables, parents first. */
    public List<DbMetadataTable> getTables() {
        return Collections.unmodifiableList(tables);
    }

    /** The table with this name (ignoring case), or null. */
    public DbMetadataTable getTableByName(String tableName) {
        for (DbMetadataTable t : tables) {
            if (t.getName() != null && t.getName().equalsIgnoreCase(tableName)) {
                return t;
            }
        }
        return null;
    }

    /**
     * The table of the rows reached by a path of collection properties from the root, e.g. "" for
     * the main table, "entry" or "entry.subentry"; null when the path names no stored collection.
     */
    public DbMetadataTable getTableByPath(String path) {
        DbMetadataTable table = rootTable;
        if (path == null || path.trim().isEmpty()) {
            return table;
        }
        for (String segment : path.split("\\.")) {
            table = itemTable(table, segment.trim());
            if (table == null) {
                return null;
            }
        }
        return table;
    }

    /**
     * The column of a property path from the root, e.g. "billno" or "entry.qty"; null when the
     * path names no stored property.
     */
    public DbMetadataColumn getColumnByPath(String path) {
        if (path == null) {
            return null;
        }
        int dot = path.lastIndexOf('.');
        DbMetadataTable table = dot < 0 ? rootTable : getTableByPath(path.substring(0, dot));
        if (table == null) {
            return null;
        }
        IDataEntityProperty p = table.getDataEntityType().getProperties().get(path.substring(dot + 1).trim());
        return p == null ? null : table.getColumn(p);
    }

    private static DbMetadataTable itemTable(DbMetadataTable table, String propertyName) {
        IDataEntityProperty p = table.getDataEntityType().getProperties().get(propertyName);
        if (!(p instanceof ICollectionProperty)) {
            return null;
        }
        for (DbMetadataTable child : table.getChildTables()) {
            if (child.getCollectionProperty() == p) {
                return child;
            }
        }
        return null;
    }

    private DbMetadataTable addTables(IDataEntityType type, String tableName, DbMetadataTable parentTable,
            ICollectionProperty collectionProperty, int level) {
        DbMetadataTable table = new DbMetadataTable(tableName, type, parentTable, collectionProperty, null, level);
        tables.add(table);

        ISimpleProperty pk = type.getPrimaryKey();
        if (pk != null && isStored(pk)) {
            table.addColumn(DbMetadataColumn.of(pk, true));
        }
        if (collectionProperty != null) {
            IDataEntityType owner = collectionProperty.getParent();
            ISimpleProperty ownerPk = owner == null ? null : owner.getPrimaryKey();
            String fk = collectionProperty.getFkFieldName();
            if (fk == null || fk.isEmpty()) {
                fk = ownerPk == null ? null : ownerPk.getAlias();
            }
            if (fk != null && !fk.isEmpty() && table.getColumn(fk) == null) {
                IDataEntityProperty fkProperty = null;
                for (IDataEntityProperty p : type.getProperties()) {
                    if (p != pk && fk.equalsIgnoreCase(p.getAlias()) && !(p instanceof ICollectionProperty)) {
                        fkProperty = p;
                        break;
                    }
                }
                table.addColumn(new DbMetadataColumn(fk, fkProperty, ownerPk, false, true));
            }
        }

        Map<String, DbMetadataTable> splitTables = new LinkedHashMap<>();
        List<ICollectionProperty> collections = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p == pk) {
                continue;
            }
            if (p instanceof ICollectionProperty) {
                if (!p.isDbIgnore() && ((ICollectionProperty) p).getItemType() != null) {
                    collections.add((ICollectionProperty) p);
                }
                continue;
            }
            if (!isStored(p) || table.getColumn(p.getAlias()) != null) {
                continue;
            }
            String group = p.getTableGroup();
            DbMetadataTable target = table;
            if (group != null && !group.isEmpty()) {
                target = splitTables.get(group);
                if (target == null) {
                    target = new DbMetadataTable(tableName + "_" + group, type, table, null, group, level);
                    tables.add(target);
                    if (pk != null && isStored(pk)) {
                        target.addColumn(DbMetadataColumn.of(pk, true));
                    }
                    splitTables.put(group, target);
                }
                if (target.getColumn(p.getAlias()) != null) {
                    continue;
                }
            }
            target.addColumn(DbMetadataColumn.of(p, false));
        }

        for (ICollectionProperty cp : collections) {
            IDataEntityType itemType = cp.getItemType();
            String itemTable = itemType.getAlias();
            String group = cp.getTableGroup();
            if (group != null && !group.isEmpty()) {
                itemTable = itemTable + "_" + group;
            }
            addTables(itemType, itemTable, table, cp, level + 1);
        }
        return table;
    }

    private static boolean isStored(IDataEntityProperty p) {
        String alias = p.getAlias();
        return alias != null && !alias.isEmpty() && !p.isDbIgnore();
    }

    @Override
    public String toString() {
        return String.valueOf(tables);
    }
}
