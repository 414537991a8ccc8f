/*
 * Reads, saves and deletes entities of one type as SQL over its tables. Reads load root rows,
 * split-table values and nested item rows by key. Saves go through a SaveDataSet plan built from
 * each entity and its primary-key snapshot set; a plan runs deletes, then updates, then inserts.
 * Deletes remove an entity with all its rows, and paths can be mapped to tables and columns. The
 * table map is built lazily and cached until setDataEntityType replaces the type. Snapshots are
 * refreshed by commitSnapData after reads and handed to DataEntityPkSnapshotCommitListener after
 * saves. Keys are normalized by toJava and keyOf and split into batches for IN clauses.
 */
package kd.bos.orm.dataentity;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISaveDataSet;
import kd.bos.dataentity.metadata.database.DataEntityTypeMap;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.datamanager.IDataManager;
import kd.bos.orm.datamanager.ReadWhere;
import kd.bos.orm.impl.ORMConfiguration;

/**
 * Turns the metadata of an entity type into SQL reads and writes of its tables.
 * <p>
 * The tables and columns come from {@link DataEntityTypeMap}: the main table, its split tables
 * (table groups), and one item table per collection property (entries, sub-entries, locale rows,
 * multi-select basedata), recursively. An entity counts as stored when it has a primary-key snapshot
 * set: one {@link PkSnapshot} per main and item table, with the keys of its rows there. Reading
 * fills the snapshots; saving inserts entities without one, and for those with one updates the
 * changed columns of the rows still present, inserts the rows not in the snapshot and deletes the
 * rows of the snapshot that are gone. Primary keys are set by the caller.
 */
public class DataManagerImplement implements IDataManager {

    /**
     * Every statement this class builds starts with this SQL comment, which the database ignores.
     */
    private static final String SQL_PREFIX = "/*ORM*/ ";

    /**
     * Not final: setDataEntityType can replace it, and doing so also drops the cached table map.
     */
    private IDataEntityType dt;

    private final DBRoute dbRoute;

    /**
     * startRowIndex and pageSize affect only read(ReadWhere); a null pageSize means no page limit.
     */
    private int startRowIndex;

    private Integer pageSize;

    /**
     * Used only as the option passed to the entry-row limit check during a save.
     */
    private OperateOption option;

    /**
     * Cache for getDataEntityTypeMap; null until the first use and again after setDataEntityType.
     */
    private DataEntityTypeMap dataEntityTypeMap;

    public DataManagerImplement(IDataEntityType dt) {
        // The route is built from the type's own route key.
        this(dt, new DBRoute(dt.getDBRouteKey()));
    }

    public DataManagerImplement(IDataEntityType dt, DBRoute dbRoute) {
        this.dt = dt;
        this.dbRoute = dbRoute;
    }

    @Override
    public IDataEntityType getDataEntityType() {
        return this.dt;
    }

    @Override
    public void setDataEntityType(IDataEntityType dataEntityType) {
        this.dt = dataEntityType;
        this.dataEntityTypeMap = null;
    }

    @Override
    public DataEntityTypeMap getDataEntityTypeMap() {
        // Built on the first call and then reused, so all reads and saves of one instance see the
        // same table objects; this matters because plans and row maps are keyed by those objects.
        if (dataEntityTypeMap == null) {
            dataEntityTypeMap = DataEntityTypeMap.build(dt);
        }
        return dataEntityTypeMap;
    }

    @Override
    public void setStartRowIndex(int start) {
        this.startRowIndex = start;
    }

    @Override
    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    @Override
    public void setOption(OperateOption option) {
        this.option = option;
    }

    // ------------------------------------------------------------------ read

    @Override
    public Object read(Object pk) {
        Object[] objs = read(new Object[] { pk });
        // Returns null when the key has no row, because read(Object[]) leaves out missing keys.
        return objs.length == 0 ? null : objs[0];
    }

    @Override
    public Object[] read(List<Object> pks) {
        return read(pks.toArray());
    }

    @Override
    public Object[] read(Object[] pks) {
        // The key count is checked against the load limit before any SQL runs; it counts
        // duplicates and nulls, which toKeys removes afterwards.
        LoadEntryRowLimiterService.checkLoadBillSize(dt.getName(), pks.length);
        DbMetadataTable root = getDataEntityTypeMap().getRootTable();
        // roots follows the order of the distinct keys, so the result keeps the caller's order
        // minus missing keys. For example, keys [3, 1, 3, 9] with rows only for 1 and 3 give [3,
        // 1].
        Map<Object, DynamicObject> roots = readRows(root, root.getPrimaryKey(), toKeys(root, pks));
        Map<DbMetadataTable, Map<Object, DynamicObject>> rowsByTable = new HashMap<>();
        rowsByTable.put(root, roots);
        int entryRows = 0;
        int entryCells = 0;
        // A table is read only once its parent table's rows are in rowsByTable, so the order of
        // getTables decides which levels load; a table whose parents are absent or empty is
        // skipped.
        for (DbMetadataTable table : getDataEntityTypeMap().getTables()) {
            if (table == root) {
                continue;
            }
            Map<Object, DynamicObject> parents = rowsByTable.get(table.getParentTable());
            if (parents == null || parents.isEmpty()) {
                continue;
            }
            // Split-table columns belong to the parent's rows, so they are filled into those
            // objects and are not added to rowsByTable.
            if (table.getTableGroup() != null) {
                readSplitRows(table, parents);
            } else {
                Map<Object, DynamicObject> rows = readItemRows(table, parents);
                rowsByTable.put(table, rows);
                // Only entry-type tables count toward the limit; locale and other item rows load
                // without being counted. Cells are rows times columns, so 40 rows of a 12-column
                // table add 480.
                if (ORMConfiguration.isEntryEntityType(table.getDataEntityType())) {
                    entryRows += rows.size();
                    entryCells += rows.size() * table.getColumns().size();
                }
            }
        }
        // Checked after everything is loaded, so the limit fails the read at the end instead of
        // stopping it early.
        if (entryRows > 0) {
            LoadEntryRowLimiterService.checkLoadEntrySize(dt.getName(), entryRows, entryCells);
        }
        Object[] result = roots.values().toArray();
        // Records the snapshots of what was just read, so a later save of these objects updates
        // and deletes rows instead of inserting them.
        commitSnapData(result);
        return result;
    }

    @Override
    public Object[] read(ReadWhere where) {
        List<Object> keys;
        // Explicit keys take precedence over the where SQL; given keys keep their order, while
        // selected keys come sorted by primary key.
        if (where.getReadOids() != null) {
            keys = new ArrayList<>(Arrays.asList(where.getReadOids()));
        } else {
            keys = selectKeys(where.getWhereSql(), where.getSqlParams());
        }
        // Paging cuts the key list before any rows are read. For example, 25 keys with start 10
        // and page 10 give keys 10 to 19, and start 20 gives 20 to 24. The long sum keeps start
        // plus pageSize from overflowing.
        int from = Math.max(0, startRowIndex);
        int to = keys.size();
        if (pageSize != null && pageSize >= 0) {
            to = (int) Math.min((long) from + pageSize, keys.size());
        }
        // A start past the end, or a page size of 0, gives an empty array without querying.
        if (from >= to) {
            return new Object[0];
        }
        return read(keys.subList(from, to).toArray());
    }

    @Override
    public List<Object> select(String where) {
        // The where text goes into the SQL as it stands, with no parameters.
        return selectKeys(where, null);
    }

    @Override
    public List<Object> select(List<Object> pks) {
        DbMetadataTable root = getDataEntityTypeMap().getRootTable();
        List<Object> keys = toKeys(root, pks.toArray());
        // Returns the given keys that exist, converted to the key type, without duplicates and in
        // the caller's order; nulls and absent keys are dropped.
        Set<Object> found = new HashSet<>(selectIn(root, root.getPrimaryKey(), root.getPrimaryKey(), keys));
        List<Object> ret = new ArrayList<>();
        for (Object key : keys) {
            if (found.contains(key)) {
                ret.add(key);
            }
        }
        return ret;
    }

    private List<Object> selectKeys(String where, Object[] params) {
        DbMetadataTable root = getDataEntityTypeMap().getRootTable();
        DbMetadataColumn pk = root.getPrimaryKey();
        StringBuilder sql = new StringBuilder(SQL_PREFIX).append("SELECT ").append(pk.getName()).append(" FROM ")
                .append(root.getName());
        // A null or blank condition selects every key of the root table.
        if (where != null && where.trim().length() > 0) {
            sql.append(" WHERE ").append(where);
        }
        // Sorting by key gives read(ReadWhere) the same page boundaries on every call.
        sql.append(" ORDER BY ").append(pk.getName());
        return DB.query(dbRoute, sql.toString(), params, rs -> {
            List<Object> keys = new ArrayList<>();
            while (rs.next()) {
                // Converts the driver's value (for example a BigDecimal for a numeric column) to
                // the key's Java type, so these keys compare equal to the keys callers give.
                keys.add(toJava(rs.getObject(1), pk.getJavaType()));
            }
            return keys;
        });
    }

    /**
     * Reads the rows of a table whose key column holds one of the keys, in the order of the keys.
     */
    private Map<Object, DynamicObject> readRows(DbMetadataTable table, DbMetadataColumn keyColumn, List<Object> keys) {
        // Rows are collected by key and then reordered by the key list, since each batch's query
        // returns rows in no fixed order; keys without a row are left out.
        Map<Object, DynamicObject> found = new HashMap<>();
        List<DbMetadataColumn> columns = table.getColumns();
        // indexOf gives a 0-based position, while ResultSet columns are 1-based, hence keyIndex +
        // 1 below.
        int keyIndex = columns.indexOf(keyColumn);
        for (List<Object> part : partition(keys)) {
            String sql = selectSql(table, keyColumn, part.size(), false);
            DB.query(dbRoute, sql, part.toArray(), rs -> {
                while (rs.next()) {
                    DynamicObject row = newRow(table);
                    fill(row, columns, rs);
                    found.put(toJava(rs.getObject(keyIndex + 1), keyColumn.getJavaType()), row);
                }
                return null;
            });
        }
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (Object key : keys) {
            DynamicObject row = found.get(key);
            if (row != null) {
                rows.put(key, row);
            }
        }
        return rows;
    }

    /**
     * Reads the rows of an item table below the given owner rows and adds them to the owners'
     * collections.
     *
     * @return the rows by primary key
     */
    private Map<Object, DynamicObject> readItemRows(DbMetadataTable table, Map<Object, DynamicObject> parents) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        DbMetadataColumn fk = table.getParentRelation();
        DbMetadataColumn pk = table.getPrimaryKey();
        // Without a parent-relation column the rows cannot be linked to their owners, so nothing
        // is read.
        if (fk == null) {
            return rows;
        }
        List<DbMetadataColumn> columns = table.getColumns();
        int fkIndex = columns.indexOf(fk);
        // pkIndex is -1 for a keyless table: its rows are still added to their owners but are not
        // returned, so no deeper level loads under them.
        int pkIndex = pk == null ? -1 : columns.indexOf(pk);
        Class<?> ownerKeyType = table.getParentTable().getPrimaryKey().getJavaType();
        ICollectionProperty collection = table.getCollectionProperty();
        // The query sorts by owner key, then by primary key, so each owner's collection receives
        // its rows in key order.
        for (List<Object> part : partition(new ArrayList<>(parents.keySet()))) {
            String sql = selectSql(table, fk, part.size(), true);
            DB.query(dbRoute, sql, part.toArray(), rs -> {
                while (rs.next()) {
                    // The foreign key is converted to the owner's key type so that it matches the
                    // keys of parents; a row whose owner is not among them is skipped.
                    DynamicObject owner = parents.get(toJava(rs.getObject(fkIndex + 1), ownerKeyType));
                    if (owner == null) {
                        continue;
                    }
                    DynamicObject row = newRow(table);
                    fill(row, columns, rs);
                    owner.getDynamicObjectCollection(collection).add(row);
                    if (pkIndex >= 0) {
                        rows.put(toJava(rs.getObject(pkIndex + 1), pk.getJavaType()), row);
                    }
                }
                return null;
            });
        }
        return rows;
    }

    /**
     * Reads the split-table values of the given rows.
     */
    private void readSplitRows(DbMetadataTable table, Map<Object, DynamicObject> rows) {
        // A split row has the same key as the row it extends, so it is queried with the parents'
        // keys and its columns are written into the existing objects; a key with no split row
        // leaves those properties untouched.
        DbMetadataColumn pk = table.getPrimaryKey();
        if (pk == null) {
            return;
        }
        List<DbMetadataColumn> columns = table.getColumns();
        int pkIndex = columns.indexOf(pk);
        for (List<Object> part : partition(new ArrayList<>(rows.keySet()))) {
            String sql = selectSql(table, pk, part.size(), false);
            DB.query(dbRoute, sql, part.toArray(), rs -> {
                while (rs.next()) {
                    DynamicObject row = rows.get(toJava(rs.getObject(pkIndex + 1), pk.getJavaType()));
                    if (row != null) {
                        fill(row, columns, rs);
                    }
                }
                return null;
            });
        }
    }

    private static String selectSql(DbMetadataTable table, DbMetadataColumn keyColumn, int keyCount, boolean ordered) {
        StringBuilder sql = new StringBuilder(SQL_PREFIX).append("SELECT ");
        List<DbMetadataColumn> columns = table.getColumns();
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                sql.append(',');
            }
            sql.append(columns.get(i).getName());
        }
        sql.append(" FROM ").append(table.getName()).append(" WHERE ").append(inClause(keyColumn.getName(), keyCount));
        if (ordered) {
            sql.append(" ORDER BY ").append(keyColumn.getName());
            if (table.getPrimaryKey() != null) {
                sql.append(',').append(table.getPrimaryKey().getName());
            }
        }
        return sql.toString();
    }

    private static DynamicObject newRow(DbMetadataTable table) {
        return new DynamicObject((DynamicObjectType) table.getDataEntityType());
    }

    /**
     * Values are set between beginInit and endInit, and endInit runs in finally even if a
     * conversion throws; columns with no property are selected but skipped here.
     */
    private static void fill(DynamicObject row, List<DbMetadataColumn> columns, ResultSet rs) throws Exception {
        row.beginInit();
        try {
            for (int i = 0; i < columns.size(); i++) {
                DbMetadataColumn column = columns.get(i);
                if (column.getProperty() != null) {
                    column.setValue(row, toJava(rs.getObject(i + 1), column.getJavaType()));
                }
            }
        } finally {
            row.endInit();
        }
    }

    // ------------------------------------------------------------------ save

    @Override
    public void save(Object[] dataEntities) {
        save(dataEntities, true);
    }

    @Override
    public void save(Object[] dataEntities, boolean commitSnapData) {
        // Null or empty input does nothing, and no listener is registered.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // A real save: default values are written and the row limits are checked.
        SaveDataSet plan = new SaveDataSet(true, true);
        for (Object entity : dataEntities) {
            // An entity without a snapshot set is inserted whole; with one, its rows are compared
            // with the snapshot and rows it no longer has are deleted.
            plan.addRoot((DynamicObject) entity, dt.getPkSnapshot(entity), true);
        }
        plan.execute();
        if (commitSnapData) {
            // Snapshot refresh is handed to DataEntityPkSnapshotCommitListener together with this
            // manager; when commitSnapData is false nothing is handed over.
            DataEntityPkSnapshotCommitListener.registerNewCommitListener(dataEntities, this);
        }
    }

    /**
     * Writes stored entities: they are saved as in {@link #save(Object[])}, except that none is
     * inserted. For an entity without snapshot the stored rows decide which of its rows are updated
     * and which inserted, and no row is deleted. An entity whose row is missing fails the update
     * ({@link DataManagerUtils#getThrowExceptionWhenNotFind()}) or is skipped.
     */
    @Override
    public void update(Object[] dataEntities) {
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        DbMetadataTable root = getDataEntityTypeMap().getRootTable();
        DbMetadataColumn pk = root.getPrimaryKey();
        Object[] keys = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            keys[i] = pk.getValue(dataEntities[i]);
        }
        // One query finds the stored keys; select returns converted keys, so each entity's key is
        // converted the same way before the lookup.
        Set<Object> existing = new HashSet<>(select(Arrays.asList(keys)));
        List<Object> toRead = new ArrayList<>();
        List<Object> updated = new ArrayList<>();
        for (int i = 0; i < dataEntities.length; i++) {
            Object key = toJava(keys[i], pk.getJavaType());
            if (!existing.contains(key)) {
                // With the flag off, a missing entity is skipped and is left out of the listener
                // registration.
                if (DataManagerUtils.getThrowExceptionWhenNotFind()) {
                    throw new KDException(new ErrorCode("bos.orm.update.notFound",
                            "The data to update does not exist: " + dt.getName() + "(" + key + ")."));
                }
                continue;
            }
            updated.add(dataEntities[i]);
            // An entity that carries a snapshot uses it as is; only entities without one have
            // their stored rows read, all in one call.
            if (dt.getPkSnapshot(dataEntities[i]) == null) {
                toRead.add(key);
            }
        }
        Map<Object, PkSnapshotSet> storedSnapshots = new HashMap<>();
        if (!toRead.isEmpty()) {
            // Reading builds fresh objects and commits their snapshots; only those snapshot sets
            // are kept, by key, while the caller's own objects are what gets saved.
            for (Object stored : read(toRead.toArray())) {
                storedSnapshots.put(pk.getValue(stored), dt.getPkSnapshot(stored));
            }
        }
        SaveDataSet plan = new SaveDataSet(true, true);
        for (Object entity : updated) {
            PkSnapshotSet snapshots = dt.getPkSnapshot(entity);
            // Deletion is allowed only for an entity with its own snapshot. A snapshot read from
            // the database would make every stored row the entity lacks look removed, so such
            // entities get updates and inserts only.
            boolean deleteMissing = snapshots != null;
            if (snapshots == null) {
                snapshots = storedSnapshots.get(toJava(pk.getValue(entity), pk.getJavaType()));
            }
            // If the stored row disappeared between the check and the read, an empty set is used.
            // Because it is not null, the root row is updated rather than inserted, and every item
            // row counts as new.
            plan.addRoot((DynamicObject) entity, snapshots == null ? new PkSnapshotSet() : snapshots, deleteMissing);
        }
        plan.execute();
        DataEntityPkSnapshotCommitListener.registerNewCommitListener(updated.toArray(), this);
    }

    @Override
    public ISaveDataSet getSaveDataSet(Object[] dataEntities, boolean includeDefaultValue) {
        // A preview plan: limits are not checked and nothing runs. With includeDefaultValue false,
        // insert values equal to a property's default are left null.
        SaveDataSet plan = new SaveDataSet(includeDefaultValue, false);
        for (Object entity : dataEntities) {
            plan.addRoot((DynamicObject) entity, dt.getPkSnapshot(entity), true);
        }
        return plan;
    }

    /**
     * Records, for each root entity, the keys of its rows in every main and item table as its
     * snapshot set, and marks the entity and the rows it stores clean and stored; the objects it
     * refers to keep their own state.
     */
    @Override
    public void commitSnapData(Object[] dataEntities) {
        DbMetadataTable root = getDataEntityTypeMap().getRootTable();
        for (Object entity : dataEntities) {
            // Elements that are not a DynamicObject are skipped.
            if (!(entity instanceof DynamicObject)) {
                continue;
            }
            DynamicObject obj = (DynamicObject) entity;
            Map<DbMetadataTable, List<Object>> keys = new LinkedHashMap<>();
            // A LinkedHashMap keeps the snapshots in the order the depth-first walk first meets
            // each table, root first.
            collectKeys(root, obj, keys);
            PkSnapshotSet snapshots = new PkSnapshotSet();
            for (Map.Entry<DbMetadataTable, List<Object>> e : keys.entrySet()) {
                // Only the root and collection tables get snapshots, because collectKeys descends
                // only into children that have a collection property; split tables have none.
                snapshots.Snapshots.add(new PkSnapshot(e.getKey().getName(), e.getValue().toArray()));
            }
            obj.getDataEntityState().setPkSnapshotSet(snapshots);
        }
    }

    private void collectKeys(DbMetadataTable table, DynamicObject row, Map<DbMetadataTable, List<Object>> keys) {
        // The entry is created even when the table has no key, and every collection child gets one
        // even with no rows, so the snapshot lists every item table under the entity.
        List<Object> tableKeys = keys.computeIfAbsent(table, t -> new ArrayList<>());
        if (table.getPrimaryKey() != null) {
            tableKeys.add(table.getPrimaryKey().getValue(row));
        }
        row.getDataEntityState().setDirty(false);
        row.getDataEntityState().setFromDatabase(true);
        for (DbMetadataTable child : table.getChildTables()) {
            if (child.getCollectionProperty() != null) {
                keys.computeIfAbsent(child, t -> new ArrayList<>());
                // The collection's record of removed rows is cleared, since the new snapshot is
                // built only from the rows it still holds.
                if (row.get(child.getCollectionProperty()) instanceof DynamicObjectCollection) {
                    ((DynamicObjectCollection) row.get(child.getCollectionProperty())).getDeleteRows().clear();
                }
                for (DynamicObject item : rowsOf(row, child)) {
                    collectKeys(child, item, keys);
                }
            }
        }
    }

    /**
     * Gives an empty list when the property holds no list and skips elements that are not
     * DynamicObject; the result is a copy, so changing it does not touch the collection.
     */
    private static List<DynamicObject> rowsOf(DynamicObject owner, DbMetadataTable itemTable) {
        Object rows = owner.get(itemTable.getCollectionProperty());
        if (!(rows instanceof List)) {
            return Collections.emptyList();
        }
        List<DynamicObject> ret = new ArrayList<>();
        for (Object row : (List<?>) rows) {
            if (row instanceof DynamicObject) {
                ret.add((DynamicObject) row);
            }
        }
        return ret;
    }

    /**
     * The rows a save writes, per table, and their execution.
     */
    private final class SaveDataSet implements ISaveDataSet {

        /**
         * When false, insert values equal to a simple property's default are sent as null.
         */
        private final boolean includeDefaultValue;

        /** whether the save limits are checked (a real save, not a preview) */
        private final boolean checkLimits;

        /**
         * Keyed by table object, so the roots added to one plan share one insert list per table
         * and run together.
         */
        private final Map<DbMetadataTable, List<Object[]>> inserts = new HashMap<>();

        private final Map<DbMetadataTable, List<IColumnValuePair>> insertOids = new HashMap<>();

        /**
         * updates and updateColumns are parallel lists: the n-th int[] lists the changed column
         * indexes of the n-th row.
         */
        private final Map<DbMetadataTable, List<Object[]>> updates = new HashMap<>();

        /** per update row, the indexes of its changed columns */
        private final Map<DbMetadataTable, List<int[]>> updateColumns = new HashMap<>();

        /**
         * Keys of rows to delete, in the form keyOf gives them.
         */
        private final Map<DbMetadataTable, List<Object>> deletes = new HashMap<>();

        SaveDataSet(boolean includeDefaultValue, boolean checkLimits) {
            this.includeDefaultValue = includeDefaultValue;
            this.checkLimits = checkLimits;
        }

        /**
         * @param snapshots the stored rows' keys; null for a new entity
         * @param deleteMissing whether stored rows the entity no longer has are deleted
         */
        void addRoot(DynamicObject entity, PkSnapshotSet snapshots, boolean deleteMissing) {
            // Table names are lower-cased so they match regardless of case, and keys go through
            // keyOf so a snapshot's Integer 7 matches a row's Long 7.
            Map<String, Set<Object>> stored = new HashMap<>();
            if (snapshots != null && snapshots.Snapshots != null) {
                for (PkSnapshot snapshot : snapshots.Snapshots) {
                    Set<Object> oids = stored.computeIfAbsent(snapshot.TableName.toLowerCase(Locale.ENGLISH),
                            k -> new HashSet<>());
                    if (snapshot.Oids != null) {
                        for (Object oid : snapshot.Oids) {
                            oids.add(keyOf(oid));
                        }
                    }
                }
            }
            // Collects, per item table, the keys this entity still has; the map is identity-based,
            // so tables are compared as objects.
            Map<DbMetadataTable, Set<Object>> present = new IdentityHashMap<>();
            // A new map per root, so entry limits are counted per entity, not per plan.
            Map<String, Integer> entryCountTotal = new HashMap<>();
            // With no snapshot set the whole entity is new, so every row is inserted.
            addRow(getDataEntityTypeMap().getRootTable(), entity, snapshots == null, stored, present,
                    entryCountTotal);
            // Without deleteMissing, stored rows the entity no longer has remain in the database.
            if (!deleteMissing) {
                return;
            }
            for (DbMetadataTable table : getDataEntityTypeMap().getTables()) {
                // Tables without a collection property, such as the root and split tables, and
                // keyless tables are skipped.
                if (table.getCollectionProperty() == null || table.getPrimaryKey() == null) {
                    continue;
                }
                Set<Object> oids = stored.get(table.getName().toLowerCase(Locale.ENGLISH));
                if (oids == null) {
                    continue;
                }
                Set<Object> now = present.getOrDefault(table, Collections.emptySet());
                for (Object oid : oids) {
                    // For example, snapshot keys {11, 12, 13} for the entry table with entry rows
                    // 11 and 13 now plan a delete of 12; deleteRows later removes the rows below
                    // it as well.
                    if (!now.contains(oid)) {
                        deletes.computeIfAbsent(table, t -> new ArrayList<>()).add(oid);
                    }
                }
            }
        }

        private void addRow(DbMetadataTable table, DynamicObject row, boolean isNew, Map<String, Set<Object>> stored,
                Map<DbMetadataTable, Set<Object>> present, Map<String, Integer> entryCountTotal) {
            // A new row is inserted with all columns; otherwise only its changed columns are
            // updated.
            if (isNew) {
                addInsert(table, row);
            } else {
                addUpdate(table, row);
            }
            for (DbMetadataTable child : table.getChildTables()) {
                // A split table holds more columns of the same row, so it follows that row,
                // inserted or updated with the same object.
                if (child.getTableGroup() != null) {
                    if (isNew) {
                        addInsert(child, row);
                    } else {
                        addUpdate(child, row);
                    }
                    continue;
                }
                List<DynamicObject> items = rowsOf(row, child);
                // Checked per collection, with the entity's running totals kept in
                // entryCountTotal.
                if (checkLimits && !items.isEmpty()) {
                    LoadEntryRowLimiterService.checkSaveEntryRowAndCellSize(child.getCollectionProperty(),
                            entryCountTotal, option, items.size(), child.getColumns().size());
                }
                Set<Object> storedKeys = stored.getOrDefault(child.getName().toLowerCase(Locale.ENGLISH),
                        Collections.emptySet());
                Set<Object> presentKeys = present.computeIfAbsent(child, t -> new HashSet<>());
                for (DynamicObject item : items) {
                    // A row is new when its owner is new, when it has no key, or when the snapshot
                    // lacks its key. For example, under a stored order with entry snapshot {11,
                    // 12}, rows 11 and 20 give an update of 11 and an insert of 20.
                    Object key = child.getPrimaryKey() == null ? null : keyOf(child.getPrimaryKey().getValue(item));
                    boolean itemIsNew = isNew || key == null || !storedKeys.contains(key);
                    // Only keyed rows are recorded as present, so a keyless row never keeps a
                    // stored row from deletion.
                    if (key != null) {
                        presentKeys.add(key);
                    }
                    addRow(child, item, itemIsNew, stored, present, entryCountTotal);
                }
            }
        }

        private void addInsert(DbMetadataTable table, DynamicObject row) {
            List<DbMetadataColumn> columns = table.getColumns();
            Object[] values = new Object[columns.size()];
            for (int i = 0; i < values.length; i++) {
                DbMetadataColumn column = columns.get(i);
                Object value = column.getValue(row);
                // Keys and parent links are always kept. The comparison uses equals, so BigDecimal
                // 0.00 does not match a default of 0 and is kept, while 0 against 0 is sent as
                // null.
                if (!includeDefaultValue && !column.isPrimaryKey() && !column.isParentRelation()
                        && column.getProperty() instanceof DynamicSimpleProperty && value != null
                        && value.equals(((DynamicSimpleProperty) column.getProperty()).getDefaultValue())) {
                    value = null;
                }
                values[i] = value;
            }
            inserts.computeIfAbsent(table, t -> new ArrayList<>()).add(values);
            // Keys are kept beside the rows for BatchInsertTask's failure message.
            if (table.getPrimaryKey() != null) {
                insertOids.computeIfAbsent(table, t -> new ArrayList<>())
                        .add(new ColumnValuePair(table.getPrimaryKey(), table.getPrimaryKey().getValue(row)));
            }
        }

        private void addUpdate(DbMetadataTable table, DynamicObject row) {
            // A keyless table cannot be updated by key, so such rows are left as they are.
            if (table.getPrimaryKey() == null) {
                return;
            }
            // Dirty properties are matched to the columns' properties by lower-cased name.
            Set<String> dirty = new HashSet<>();
            for (IDataEntityProperty p : row.getDataEntityState().GetDirtyProperties()) {
                dirty.add(p.getName().toLowerCase(Locale.ENGLISH));
            }
            // A row with no changed properties produces no statement.
            if (dirty.isEmpty()) {
                return;
            }
            List<DbMetadataColumn> columns = table.getColumns();
            List<Integer> changed = new ArrayList<>();
            Object[] values = new Object[columns.size()];
            for (int i = 0; i < values.length; i++) {
                DbMetadataColumn column = columns.get(i);
                // Every value is captured, because updateRows needs the key in addition to the
                // changed values.
                values[i] = column.getValue(row);
                // The key column is never set, even when its property is dirty.
                if (!column.isPrimaryKey() && column.getProperty() != null
                        && dirty.contains(column.getProperty().getName().toLowerCase(Locale.ENGLISH))) {
                    changed.add(i);
                }
            }
            if (changed.isEmpty()) {
                return;
            }
            int[] indexes = new int[changed.size()];
            for (int i = 0; i < indexes.length; i++) {
                indexes[i] = changed.get(i);
            }
            updates.computeIfAbsent(table, t -> new ArrayList<>()).add(values);
            updateColumns.computeIfAbsent(table, t -> new ArrayList<>()).add(indexes);
        }

        @Override
        public List<DbMetadataTable> getTables() {
            // Keeps the order of the table map; execute walks this order in each of its phases.
            List<DbMetadataTable> tables = new ArrayList<>();
            for (DbMetadataTable table : getDataEntityTypeMap().getTables()) {
                if (inserts.containsKey(table) || updates.containsKey(table) || deletes.containsKey(table)) {
                    tables.add(table);
                }
            }
            return tables;
        }

        @Override
        public List<Object[]> getInsertRows(DbMetadataTable table) {
            return inserts.getOrDefault(table, Collections.emptyList());
        }

        @Override
        public List<Object[]> getUpdateRows(DbMetadataTable table) {
            return updates.getOrDefault(table, Collections.emptyList());
        }

        @Override
        public List<Object> getDeleteOids(DbMetadataTable table) {
            return deletes.getOrDefault(table, Collections.emptyList());
        }

        /**
         * Deletes (with the rows below), then updates, then inserts (parents first).
         */
        void execute() {
            List<DbMetadataTable> tables = getTables();
            // Deletes run first, and each one also removes the rows below it through deleteRows.
            for (DbMetadataTable table : tables) {
                List<Object> oids = deletes.get(table);
                if (oids != null) {
                    deleteRows(table, oids);
                }
            }
            for (DbMetadataTable table : tables) {
                List<Object[]> rows = updates.get(table);
                if (rows != null) {
                    updateRows(table, rows, updateColumns.get(table));
                }
            }
            // Inserts go table by table in map order, so an owner row is written before its item
            // rows wherever the map lists parents first.
            for (DbMetadataTable table : tables) {
                List<Object[]> rows = inserts.get(table);
                if (rows != null) {
                    List<DbMetadataColumn> columns = table.getColumns();
                    new BatchInsertTask(dbRoute, table.getName(), columns.toArray(new DbMetadataColumn[0]),
                            table.getLevel(), rows, insertOids.getOrDefault(table, Collections.emptyList()))
                                    .execute();
                }
            }
        }

        /**
         * One UPDATE per set of changed columns, run as a batch. A split-table row that does not
         * exist yet is inserted.
         */
        private void updateRows(DbMetadataTable table, List<Object[]> rows, List<int[]> changedColumns) {
            List<DbMetadataColumn> columns = table.getColumns();
            int pkIndex = columns.indexOf(table.getPrimaryKey());
            // Rows with the same set of changed columns share one SQL text and therefore one
            // batch. For example, two entry rows changing only qty run as one batch of SET FQTY=?
            // WHERE FENTRYID=?, while a row that also changes material gets its own batch.
            Map<String, List<Object[]>> batches = new LinkedHashMap<>();
            Map<String, List<Object[]>> batchRows = new HashMap<>();
            for (int r = 0; r < rows.size(); r++) {
                Object[] row = rows.get(r);
                int[] changed = changedColumns.get(r);
                StringBuilder sql = new StringBuilder(SQL_PREFIX).append("UPDATE ").append(table.getName())
                        .append(" SET ");
                // Parameters are the changed values in column order, followed by the key for the
                // WHERE clause.
                Object[] params = new Object[changed.length + 1];
                for (int i = 0; i < changed.length; i++) {
                    if (i > 0) {
                        sql.append(',');
                    }
                    sql.append(columns.get(changed[i]).getName()).append("=?");
                    params[i] = row[changed[i]];
                }
                sql.append(" WHERE ").append(table.getPrimaryKey().getName()).append("=?");
                params[changed.length] = row[pkIndex];
                // A LinkedHashMap keeps the batches in the order their first row appeared.
                batches.computeIfAbsent(sql.toString(), k -> new ArrayList<>()).add(params);
                batchRows.computeIfAbsent(sql.toString(), k -> new ArrayList<>()).add(row);
            }
            for (Map.Entry<String, List<Object[]>> batch : batches.entrySet()) {
                int[] counts = DB.executeBatch(dbRoute, batch.getKey(), batch.getValue());
                // For main and item tables the update counts are not checked.
                if (table.getTableGroup() == null) {
                    continue;
                }
                List<Object[]> missing = new ArrayList<>();
                List<Object[]> sourceRows = batchRows.get(batch.getKey());
                for (int i = 0; i < counts.length && i < sourceRows.size(); i++) {
                    // For a split table, a count of 0 means no split row existed for that key, so
                    // the whole row is inserted instead; counts are matched to the batch's rows by
                    // index. A driver count of Statement.SUCCESS_NO_INFO (-2) is not 0 and leads
                    // to no insert.
                    if (counts[i] == 0) {
                        missing.add(sourceRows.get(i));
                    }
                }
                if (!missing.isEmpty()) {
                    new BatchInsertTask(dbRoute, table.getName(), columns.toArray(new DbMetadataColumn[0]),
                            table.getLevel(), missing, Collections.emptyList()).execute();
                }
            }
        }
    }

    /**
     * A column and one of its values.
     */
    private static final class ColumnValuePair implements IColumnValuePair {
        private final DbMetadataColumn column;
        private final Object value;

        ColumnValuePair(DbMetadataColumn column, Object value) {
            this.column = column;
            this.value = value;
        }

        @Override
        public DbMetadataColumn getColumn() {
            return column;
        }

        @Override
        public Object getValue() {
            return value;
        }

        @Override
        public String toString() {
            // Gives "column=value", for example FID=1001; this is how keys appear in
            // BatchInsertTask's failure log.
            return column.getName() + "=" + value;
        }
    }

    // ------------------------------------------------------------------ delete

    @Override
    public boolean delete(Object pk) {
        // True when at least one root row was removed; a null key gives false, because toKeys
        // drops it and nothing runs.
        return delete(new Object[] { pk }) > 0;
    }

    @Override
    public int delete(List<? extends Object> pks) {
        return delete(pks.toArray());
    }

    /**
     * Deletes the root entities with these keys and all their rows.
     *
     * @return the number of root rows deleted
     */
    @Override
    public int delete(Object[] pks) {
        if (pks == null || pks.length == 0) {
            return 0;
        }
        DbMetadataTable root = getDataEntityTypeMap().getRootTable();
        // Keys are converted and deduplicated first; if every key is null, nothing runs and 0 is
        // returned.
        return deleteRows(root, toKeys(root, pks));
    }

    /**
     * Deletes the rows of a main or item table with these primary keys, their split-table rows and
     * the item rows below them.
     *
     * @return the number of rows deleted from the table itself
     */
    private int deleteRows(DbMetadataTable table, List<Object> keys) {
        if (keys.isEmpty()) {
            return 0;
        }
        DbMetadataColumn pk = table.getPrimaryKey();
        // Children go before the table itself, so no row below is left pointing at a removed
        // parent.
        for (DbMetadataTable child : table.getChildTables()) {
            if (child.getTableGroup() != null) {
                // A split row has its parent's key, so it is deleted by the same keys.
                executeIn("DELETE FROM " + child.getName(), child.getPrimaryKey().getName(), keys);
            } else if (child.getParentRelation() != null) {
                // An item table with tables below it first selects its own keys so it can recurse
                // with them; a leaf item table is deleted by parent key directly. For example,
                // deleting order 1 finds its entry keys, deletes their sub-entries, then the
                // entries, then order 1.
                if (!child.getChildTables().isEmpty() && child.getPrimaryKey() != null) {
                    deleteRows(child, selectIn(child, child.getPrimaryKey(), child.getParentRelation(), keys));
                } else {
                    executeIn("DELETE FROM " + child.getName(), child.getParentRelation().getName(), keys);
                }
            }
        }
        // Only this table's own removed rows are counted; cascaded rows are not.
        return executeIn("DELETE FROM " + table.getName(), pk.getName(), keys);
    }

    /**
     * Runs the statement once per key batch with the key condition appended, and sums the
     * affected-row counts.
     */
    private int executeIn(String statement, String column, List<Object> keys) {
        int count = 0;
        for (List<Object> part : partition(keys)) {
            count += DB.execute(dbRoute, SQL_PREFIX + statement + " WHERE " + inClause(column, part.size()),
                    part.toArray());
        }
        return count;
    }

    /**
     * Selects one column from rows whose where column holds one of the keys, batch by batch,
     * converting values to the selected column's type; it checks root keys and also finds item
     * keys under their parents.
     */
    private List<Object> selectIn(DbMetadataTable table, DbMetadataColumn select, DbMetadataColumn where,
            List<Object> keys) {
        List<Object> ret = new ArrayList<>();
        for (List<Object> part : partition(keys)) {
            String sql = SQL_PREFIX + "SELECT " + select.getName() + " FROM " + table.getName() + " WHERE "
                    + inClause(where.getName(), part.size());
            DB.query(dbRoute, sql, part.toArray(), rs -> {
                while (rs.next()) {
                    ret.add(toJava(rs.getObject(1), select.getJavaType()));
                }
                return null;
            });
        }
        return ret;
    }

    // ------------------------------------------------------------------ mapping

    @Override
    public boolean tryGetTableMaping(String path, RefObject<DbMetadataTable> table, RefObject<String> errorMessage) {
        return mapped(getDataEntityTypeMap().getTableByPath(path), "table", path, table, errorMessage);
    }

    @Override
    public boolean tryGetColumnMaping(String path, RefObject<DbMetadataColumn> column,
            RefObject<String> errorMessage) {
        return mapped(getDataEntityTypeMap().getColumnByPath(path), "column", path, column, errorMessage);
    }

    /**
     * Gives what a path maps to, or the message that it maps to no table or column.
     */
    private <T> boolean mapped(T found, String kind, String path, RefObject<T> result, RefObject<String> errorMessage) {
        // Either holder may be null, in which case only the boolean result is given.
        if (found == null) {
            if (errorMessage != null) {
                errorMessage.setValue("Entity " + dt.getName() + " has no " + kind + " for path \"" + path + "\".");
            }
            return false;
        }
        if (result != null) {
            result.setValue(found);
        }
        return true;
    }

    // ------------------------------------------------------------------ helpers

    /**
     * The distinct keys, converted to the table's primary-key type, in their order.
     */
    private static List<Object> toKeys(DbMetadataTable table, Object[] pks) {
        // Nulls are dropped and duplicates are removed after conversion, so for a Long key [5,
        // "5", null, 7] gives [5, 7]; a non-numeric string throws NumberFormatException from
        // toJava.
        Class<?> type = table.getPrimaryKey().getJavaType();
        Set<Object> keys = new LinkedHashSet<>();
        for (Object pk : pks) {
            if (pk != null) {
                keys.add(toJava(pk, type));
            }
        }
        return new ArrayList<>(keys);
    }

    /** The form of a key used to compare it (snapshots may hold keys of another number type). */
    private static Object keyOf(Object key) {
        // Integral types are unified, so Integer 7 and Long 7 both become 7L and compare equal.
        if (key instanceof Number && !(key instanceof BigDecimal)) {
            return ((Number) key).longValue();
        }
        if (key instanceof BigDecimal) {
            // Whole BigDecimals become longs: 7.00 strips to 7 with scale 0 and gives 7L, and 700
            // strips to 7E+2 with scale -2, which still gives 700L; 7.50 stays as BigDecimal 7.5.
            BigDecimal d = ((BigDecimal) key).stripTrailingZeros();
            return d.scale() <= 0 ? (Object) d.longValue() : d;
        }
        return key;
    }

    private static List<List<Object>> partition(List<Object> keys) {
        // Returns views of at most the batch size, with a minimum of 1; for example, 250 keys at
        // 100 give parts of 100, 100 and 50. An empty list gives no parts, so callers run no
        // query.
        int size = Math.max(1, DataManagerUtils.getBatchSize());
        List<List<Object>> parts = new ArrayList<>();
        for (int i = 0; i < keys.size(); i += size) {
            parts.add(keys.subList(i, Math.min(keys.size(), i + size)));
        }
        return parts;
    }

    private static String inClause(String column, int count) {
        StringBuilder sb = new StringBuilder(column.length() + 6 + count * 2);
        // One key gives "FID=?" and more give "FID IN (?,?,?)"; every caller passes the size of a
        // partition part, which is never 0.
        if (count == 1) {
            return sb.append(column).append("=?").toString();
        }
        sb.append(column).append(" IN (");
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.append(')').toString();
    }

    /**
     * A value read from the database, or given by a caller, as a value of the property's Java type.
     */
    static Object toJava(Object value, Class<?> type) {
        // Nulls, values already of the target type, and a missing or Object type pass through
        // unchanged.
        if (value == null || type == null || type == Object.class || type.isInstance(value)) {
            return value;
        }
        if (type == Long.class || type == long.class) {
            // Numbers are narrowed, so BigDecimal 12.7 becomes 12 for a Long property; strings are
            // trimmed and parsed, and throw NumberFormatException when they are not numeric.
            return value instanceof Number ? (Object) ((Number) value).longValue() : Long.valueOf(value.toString().trim());
        }
        if (type == Integer.class || type == int.class) {
            return value instanceof Number ? (Object) ((Number) value).intValue()
                    : Integer.valueOf(value.toString().trim());
        }
        if (type == Short.class || type == short.class) {
            return value instanceof Number ? (Object) ((Number) value).shortValue()
                    : Short.valueOf(value.toString().trim());
        }
        if (type == BigDecimal.class) {
            // Parses the value's string form, so Double 0.1 becomes 0.1 rather than its exact
            // binary expansion.
            return new BigDecimal(value.toString().trim());
        }
        if (type == Double.class || type == double.class) {
            return value instanceof Number ? (Object) ((Number) value).doubleValue()
                    : Double.valueOf(value.toString().trim());
        }
        if (type == Float.class || type == float.class) {
            return value instanceof Number ? (Object) ((Number) value).floatValue()
                    : Float.valueOf(value.toString().trim());
        }
        if (type == Boolean.class || type == boolean.class) {
            // Any non-zero number is true; a string is true only for "1" or for "true" in any
            // case, so "yes" and "Y" give false.
            if (value instanceof Number) {
                return ((Number) value).intValue() != 0;
            }
            String s = value.toString().trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        if (type == String.class) {
            // Any value becomes its string form, so 5 becomes "5".
            return value.toString();
        }
        // A java.util.Date, such as java.sql.Date, becomes a Timestamp with the same milliseconds;
        // any other unlisted combination is returned unconverted.
        if (type == Timestamp.class && value instanceof java.util.Date) {
            return new Timestamp(((java.util.Date) value).getTime());
        }
        return value;
    }
}
