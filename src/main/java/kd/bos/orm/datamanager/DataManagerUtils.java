/*
 * Creates ORM data managers for entity types and supplies fixed or property-driven defaults for
 * batch processing and query behaviour.
 */
package kd.bos.orm.datamanager;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.dataentity.DataManagerImplement;
import kd.sdk.annotation.ScriptDeprecated;

/**
 * 数据管理器工具类
 *
 */
@ScriptDeprecated
public final class DataManagerUtils {
  /**
   * 根据实体类型对象来获取实体的数据管理器
   * 
   * @param dt
   *          实体类型对象
   * @return 数据管理器
   */
  public static IDataManager getDataManager(IDataEntityType dt) {
    // A null type is rejected before a DataManagerImplement is built, so callers get an argument
    // exception rather than a failure inside the manager.
    if (dt == null) {
      throw new ORMArgInvalidException("??????", BosRes.get("bos-ormengine", "DataManagerUtils_0",
          "创建一个数据管理器DataManager失败,实体类型IDataEntityType不能为空！", new Object[]{
              null}));
    }
    return new DataManagerImplement(dt);
  }

  /**
   * 获取批量操作(insert、update、delete)一次处理的记录数（默认5000，可通过系统属性 orm.datamanager.batchsize 设置）
   * 
   * @return 记录数
   */
  public static int getBatchSize() {
    // Integer.getInteger falls back to 5000 when the property is absent or not a valid decimal
    // integer.
    return Integer.getInteger("orm.datamanager.batchsize", 5000);
  }

  /**
   * 查询返回的结果是否总是数组（默认为true）
   */
  public static boolean getAlwaysReturnArray() {
    // This switch and those below return constants; no configuration is read.
    return true;
  }

  /**
   * 是否总是缓存元数据（默认为true）
   */
  public static boolean getCacheMetadata() {
    return true;
  }

  /**
   * 更新或删除找不到数据时是否需要抛出异常(默认为true)
   */
  public static boolean getThrowExceptionWhenNotFind() {
    return true;
  }

  /**
   * 批量更新时是否使用bulk copy（默认为false）
   * */
  public static boolean getBulkCopy() {
    return false;
  }
}
