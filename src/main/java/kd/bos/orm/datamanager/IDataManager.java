/*
 * Data access for one entity type. It reads by single key, key list, key array or ReadWhere, finds
 * which keys exist, saves, updates and deletes, and maps property paths to tables and columns. The
 * type set through setDataEntityType is the one the other methods act on.
 * CachedLoadReferenceObjectManager calls read(List) on a DataManager to fetch the referenced
 * objects its cache lacks.
 */
package kd.bos.orm.datamanager;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISaveDataSet;
import kd.bos.dataentity.metadata.database.DataEntityTypeMap;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;

/**
 * Reads and writes the entities of one entity type to and from its tables.
 */
public interface IDataManager {

    IDataEntityType getDataEntityType();

    void setDataEntityType(IDataEntityType dataEntityType);

    /**
     * @return the entity with this primary key, or null when there is none
     */
    Object read(Object pk);

    /**
     * @return the existing entities, in the order of the keys
     */
    Object[] read(List<Object> pks);

    Object[] read(Object[] pks);

    /**
     * Selects either by keys or by SQL text, depending on which ReadWhere constructor built the
     * argument.
     */
    Object[] read(ReadWhere where);

    /**
     * @return the primary keys of the rows of the main table matching a SQL condition
     */
    List<Object> select(String where);

    /**
     * @return those of the keys that exist, in their order
     */
    List<Object> select(List<Object> pks);

    /**
     * The rows a save of these entities would write, per table.
     */
    ISaveDataSet getSaveDataSet(Object[] dataEntities, boolean includeDefaultValue);

    void save(Object[] dataEntities);

    /**
     * @param commitSnapData whether the primary-key snapshots are recorded (after the transaction
     *            commits)
     */
    void save(Object[] dataEntities, boolean commitSnapData);

    /**
     * Records the current primary keys of the entities as their snapshots and marks them as stored.
     */
    void commitSnapData(Object[] dataEntities);

    boolean delete(Object pk);

    int delete(List<? extends Object> pks);

    int delete(Object[] pks);

    /**
     * The results come back through the RefObject holders rather than as a return value, so the
     * caller supplies holders for the table or column and for the error text.
     */
    boolean tryGetTableMaping(String path, RefObject<DbMetadataTable> table, RefObject<String> errorMessage);

    boolean tryGetColumnMaping(String path, RefObject<DbMetadataColumn> column, RefObject<String> errorMessage);

    DataEntityTypeMap getDataEntityTypeMap();

    void setStartRowIndex(int start);

    /**
     * Takes an Integer, unlike the int of setStartRowIndex, so a caller can pass null.
     */
    void setPageSize(Integer pageSize);

    void update(Object[] dataEntities);

    void setOption(OperateOption option);
}
