/*
 * Wraps one DataManagerImplement and forwards metadata, read, select, mapping and paging calls to
 * it unchanged. save(Object[]), update and delete(Object[]) also evict entries from a
 * DataEntityCacheManager built for the current entity type after the write. For save and update,
 * primary keys are first collected from each entity's pk snapshot; eviction then goes by those
 * keys, or calls removeByFilterDt when none were found. Eviction is skipped only when a
 * DataManagerCacheOption bound to the current thread reports caching disabled. The other write
 * overloads forward without any eviction.
 */
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISaveDataSet;
import kd.bos.dataentity.metadata.database.DataEntityTypeMap;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.db.DBRoute;
import kd.bos.orm.dataentity.DataManagerImplement;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.datamanager.IDataManager;
import kd.bos.orm.datamanager.ReadWhere;

/**
 * The <code>DataManager</code> class is the base class of manager for all business objects.
 **/
public class DataManager
  implements IDataManager
{
  /**
   * Every public operation delegates here; it is assigned once in the constructor and never
   * replaced.
   */
  private IDataManager impl;

  /**
   * Initializes a new instance of the <code>DataManager</code> class with specified business object type.
   * 
   * @param dataEntityType The business object type.
   */
  public DataManager(IDataEntityType dataEntityType)
  {
    // Derives the database route from the entity type's own route key.
    this(dataEntityType, new DBRoute(dataEntityType.getDBRouteKey()));
  }

  /**
   * Package-private so that code in this package can supply a route other than the one the type
   * names.
   */
  DataManager(IDataEntityType dataEntityType, DBRoute dbRoute) {
    this.impl = new DataManagerImplement(dataEntityType, dbRoute);
  }

  public IDataEntityType getDataEntityType()
  {
    return this.impl.getDataEntityType();
  }

  public void setDataEntityType(IDataEntityType dataEntityType) {
    this.impl.setDataEntityType(dataEntityType);
  }

  public Object read(Object pk)
  {
    return this.impl.read(pk);
  }

  public Object[] read(List<Object> pks)
  {
    return this.impl.read(pks);
  }

  public Object[] read(Object[] pks)
  {
    return this.impl.read(pks);
  }

  public Object[] read(ReadWhere where)
  {
    return this.impl.read(where);
  }

  public List<Object> select(String where)
  {
    return this.impl.select(where);
  }

  public List<Object> select(List<Object> pks)
  {
    return this.impl.select(pks);
  }

  public ISaveDataSet getSaveDataSet(Object[] dataEntities, boolean includeDefaultValue)
  {
    return this.impl.getSaveDataSet(dataEntities, includeDefaultValue);
  }

  public void save(Object dataEntity)
  {
    this.save(new Object[] { dataEntity });
  }

  public void save(Object[] dataEntities)
  {
    // Keys are read from the snapshots as they stand before the write, and that list decides how
    // the cache is evicted afterwards.
    Object[] updatePks = getUpdatePks(this.impl.getDataEntityType(), dataEntities);
    this.impl.save(dataEntities);
    // With caching disabled for this thread the write still happens, but the cache is left
    // untouched.
    if(!this.isEnableCacheManager()){
      return;
    }
    DataEntityCacheManager cacheManager = new DataEntityCacheManager(this.impl.getDataEntityType());
    // Example: two existing entities whose snapshots hold ids 10 and 11 for the main table give
    // removeByPrimaryKey([10, 11]); entities with no snapshot give an empty array and fall through
    // to removeByFilterDt.
    if(updatePks.length>0) {
      cacheManager.removeByPrimaryKey(updatePks);
    }else{
      cacheManager.removeByFilterDt();
    }
  }

  /**
   * A null option means no thread-local setting is active, so eviction defaults to on.
   */
  private boolean isEnableCacheManager(){
    DataManagerCacheOption option = DataManagerCacheOption.get();
    if(option == null){
      return true;
    }
    return option.isEnableCache();
  }

  public void save(Object[] dataEntities, boolean commitSnapData)
  {
    this.impl.save(dataEntities, commitSnapData);
  }

  public void commitSnapData(Object[] dataEntities)
  {
    this.impl.commitSnapData(dataEntities);
  }

  public boolean delete(Object pk)
  {
    return this.impl.delete(pk);
  }

  public int delete(List<? extends Object> pks)
  {
    return this.impl.delete(pks);
  }

  public int delete(Object[] pks)
  {
    // Eviction uses the keys exactly as passed in, whatever count the delete returns.
    int count = this.impl.delete(pks);
    if(isEnableCacheManager()){
      DataEntityCacheManager cacheManager = new DataEntityCacheManager(this.impl.getDataEntityType());
      cacheManager.removeByPrimaryKey(pks);
    }
    return count;
  }

  public boolean tryGetTableMaping(String path, RefObject<DbMetadataTable> table, RefObject<String> errorMessage)
  {
    return this.impl.tryGetTableMaping(path, table, errorMessage);
  }

  public boolean tryGetColumnMaping(String path, RefObject<DbMetadataColumn> column, RefObject<String> errorMessage)
  {
    return this.impl.tryGetColumnMaping(path, column, errorMessage);
  }

  public DataEntityTypeMap getDataEntityTypeMap()
  {
    return this.impl.getDataEntityTypeMap();
  }

  public void setStartRowIndex(int start)
  {
    this.impl.setStartRowIndex(start);
  }

  public void setPageSize(Integer pageSize)
  {
    this.impl.setPageSize(pageSize);
  }

  public void update(Object[] dataEntities)
  {
      // Same key collection and eviction sequence as save(Object[]).
      Object[] updatePks = getUpdatePks(this.impl.getDataEntityType(), dataEntities);
      this.impl.update(dataEntities);
      if(!this.isEnableCacheManager()){
          return;
      }
      DataEntityCacheManager cacheManager = new DataEntityCacheManager(this.impl.getDataEntityType());
      if(updatePks.length>0) {
          cacheManager.removeByPrimaryKey(updatePks);
      }else{
          cacheManager.removeByFilterDt();
      }
  }

    /**
     * Walks each entity's PkSnapshotSet and appends the Oids of the first snapshot whose TableName
     * equals the type's alias, ignoring case. Entities with no snapshot contribute nothing, and
     * duplicate ids are kept. Example: alias T_X, snapshots [T_X_ENTRY: (5), T_X: (1, 2)] give [1,
     * 2].
     */
    private Object[] getUpdatePks(IDataEntityType dt, Object[] dataEntities) {
        List<Object> pks = new ArrayList<Object>();
        for (int rowIndex = 0; rowIndex < dataEntities.length; rowIndex++) {
            PkSnapshotSet snapshotSetTemp = dt.getPkSnapshot(dataEntities[rowIndex]);
            if (snapshotSetTemp == null) {
                continue;
            }
            for (PkSnapshot item : snapshotSetTemp.Snapshots) {
                // Snapshots for other tables, such as child tables, are skipped so only main-table
                // keys are evicted.
                if (!item.TableName.equalsIgnoreCase(dt.getAlias())) {
                    continue;
                }
                if (item.Oids == null) {
                    // A matching snapshot with null Oids ends the search for this entity, since
                    // only the first match is ever used.
                    break;
                }
                for (Object id : item.Oids) {
                    pks.add(id);
                }
                break;
            }
        }
        return pks.toArray();
    }

    public void setOption(OperateOption option)
  {
    this.impl.setOption(option);
  }
}
