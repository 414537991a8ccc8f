/* Stand-in for the host platform's entity metadata (kd.bos.dataentity.metadata.database): a mapped table. */
package kd.bos.dataentity.metadata.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * A table of an entity and the rows it holds. Kinds:
 * <ul>
 * <li>a main table: the rows of the root type (level 0);</li>
 * <li>an item table: the rows of a collection property (entry, sub-entry, locale rows,
 * multi-select base data), one level below its parent table, with a parent-relation column
 * holding the owner row's primary key;</li>
 * <li>a split table "&lt;table&gt;_&lt;group&gt;" ({@link #getTableGroup()} not null): the
 * properties of one table group of its parent table's rows, one row per row, keyed by the same
 * primary-key column.</li>
 * </ul>
 * Columns come in the order: primary key, parent relation, value columns in property order.
 */
public class DbMetadataTable {

    private final String name;

    private final IDataEntityType dataEntityType;

    private final DbMetadataTable parentTable;

    private final ICollectionProperty collectionProperty;

    private final String tableGroup;

    private final int level;

    private final List<DbMetadataColumn> columns = new ArrayList<>();

    private final List<DbMetadataTable> childTables = new ArrayList<>();

    private DbMetadataColumn primaryKey;

    private DbMetadataColumn parentRelation;

    DbMetadataTable(String name, IDataEntityType dataEntityType, DbMetadataTable parentTable,
            ICollectionProperty collectionProperty, String tableGroup, int level) {
        this.name = name;
        this.dataEntityType = dataEntityType;
        this.parentTable = parentTable;
        this.collectionProperty = collectionProperty;
        this.tableGroup = tableGroup;
        this.level = level;
        if (parentTable != null) {
            parentTable.childTables.add(this);
        }
    }

    void addColumn(DbMetadataColumn column) {
        column.setTable(this);
        columns.add(column);
        if (column.isPrimaryKey()) {
            primaryKey = column;
        }
        if (column.isParentRelation()) {
            parentRelation = column;
        }
    }

    public String getName() {
        return name;
    }

    /** The type of the rows. */
    public IDataEntityType getDataEntityType() {
        return dataEntityType;
    }

    /** The owner rows' table of an item table, the base table of a split table, else null. */
    public DbMetadataTable getParentTable() {
        return parentTable;
    }

    /** The collection property holding an item table's rows; null for main and split tables. */
    public ICollectionProperty getCollectionProperty() {
        return collectionProperty;
    }

    /** The table group of a split table; null otherwise. */
    public String getTableGroup() {
        return tableGroup;
    }

    /** 0 for the main table, 1 for an entry, 2 for a sub-entry, and so on. */
    public int getLevel() {
        return level;
    }

    public List<DbMetadataColumn> getColumns() {
        return Collections.unmodifiableList(columns);
    }

    /** The primary-key column, or null when the row type has no stored primary key. */
    public DbMetadataColumn getPrimaryKey() {
        return primaryKey;
    }

    /** The column holding the owner's primary key (item tables only), or null. */
    public DbMetadataColumn getParentRelation() {
        return parentRelation;
    }

    /** The item and split tables directly below this table. */
    public List<DbMetadataTable> getChildTables() {
        return Collections.unmodifiableList(childTables);
    }

    /** The column with this name (ignoring case), or null. */
    public DbMetadataColumn getColumn(String columnName) {
        for (DbMetadataColumn c : columns) {
            if (c.getName().equalsIgnoreCase(columnName)) {
                return c;
            }
        }
        return null;
    }

    /** The column of the property (in this table or in one of its split tables), or null. */
    public DbMetadataColumn getColumn(IDataEntityProperty property) {
        for (DbMetadataColumn c : columns) {
            if (c.getProperty() == property) {
                return c;
            }
        }
        for (DbMetadataTable t : childTables) {
            if (t.tableGroup != null) {
                DbMetadataColumn c = t.getColumn(property);
                if (c != null) {
                    return c;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
