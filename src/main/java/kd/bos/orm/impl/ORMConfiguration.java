/*
 * Static helper that answers entity-metadata questions for query code through an ORMEntityInvoker
 * loaded by class name. Type checks compare runtime classes that are also loaded by name. Dotted
 * entity paths resolve to cloned entity types, optionally through a caller-supplied map keyed by
 * lower-case name. The static initializer must succeed, or setEntityMetaProvider must be called,
 * before the lookups can work, since a load failure is only logged and leaves the remaining class
 * fields and the invoker null. Configuration observers keep three flags current, and the
 * single-language answer is cached per account until the cache is cleared.
 */
package kd.bos.orm.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.EntityNotExistsException;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ConfigurationUtil;

/**
 *配置信息缓存类。 向QueryService提供实体配置信息。
 */
public class ORMConfiguration
{
  private static Log log = LogFactory.getLog(ORMConfiguration.class);

  private static ORMEntityInvoker ormEntityInvoker;

  private static Class<?> multiLangTextPropCls;

  private static Class<?> entryPropCls;

  private static Class<?> entryEntityTypeCls;

  private static Class<?> subEntryEntityTypeCls;

  private static Class<?> baseDataEntityTypeCls;

  private static Class<?> refEntityTypeCls;

  /**
   * Keyed by account id; the value is whether that account counts as single-language.
   */
  private static final Map<String, Boolean> accountSingleLangCache = new ConcurrentHashMap<>(16);

  /** 是否查询引擎检查查询参数类型匹配 */
  private static boolean qfilterCheckParameterType = false;
  /** 是否查询引擎检查查询参数类型不匹配时尝试自动转换 */
  private static boolean qfilterAutoConvertParameterType = false;

  /** 使用单语言账号 */
  private static boolean enableSingleLang = false;

  /**
   * All classes load inside one try, so a failure stops the sequence and leaves that field and
   * every later one null. Each observer receives the field's current default and a callback that
   * overwrites the field whenever the configuration changes.
   */
  static
  {
    String invokerImpl = "kd.bos.entity.query.ORMEntityInvokerImpl";
    try
    {
      multiLangTextPropCls = Class.forName("kd.bos.entity.property.MuliLangTextProp");
      entryPropCls = Class.forName("kd.bos.entity.property.EntryProp");
      entryEntityTypeCls = Class.forName("kd.bos.entity.EntryType");
      subEntryEntityTypeCls = Class.forName("kd.bos.entity.SubEntryType");
      baseDataEntityTypeCls = Class.forName("kd.bos.entity.BasedataEntityType");
      refEntityTypeCls = Class.forName("kd.bos.entity.RefEntityType");
      ormEntityInvoker = (ORMEntityInvoker)Class.forName(invokerImpl).newInstance();
    }
    catch (Exception e)
    {
      log.warn("Failed to init ORMConfiguration:" + e.getMessage(), e);
    }
    ConfigurationUtil.observeBoolean("orm.qfilter.checkParameterType",
        qfilterCheckParameterType, val -> qfilterCheckParameterType = val);
    ConfigurationUtil.observeBoolean("orm.qfilter.autoConvertParameterType",
        qfilterAutoConvertParameterType, val -> qfilterAutoConvertParameterType = val);
    // Any change to this key clears the per-account cache; the value itself is ignored.
    ConfigurationUtil.observeString("orm.accountLang.clearCache","ANY",
            v-> clearUseSingleLangCache());

    ConfigurationUtil.observeBoolean("orm.accountLang.enable", enableSingleLang,
            val -> enableSingleLang = val);
  }

  /**
   * 查询引擎是否检查查询参数类型匹配
   */
  public static boolean isQFilterCheckParameterType() {
    return qfilterCheckParameterType;
  }

  /**
   * 查询引擎检查查询参数类型不匹配时是否尝试自动转换
   */
  public static boolean isQFilterAutoConvertParameterType() {
    return qfilterAutoConvertParameterType;
  }

  public static boolean isEntryEntityType(IDataEntityType entityType)
  {
    // Subentry types also count as entry types.
    return (entryEntityTypeCls.isAssignableFrom(entityType.getClass())) || 
      (subEntryEntityTypeCls.isAssignableFrom(entityType.getClass()));
  }

  public static boolean isSubEntityType(IDataEntityType entityType)
  {
    return subEntryEntityTypeCls.isAssignableFrom(entityType.getClass());
  }

  public static boolean isBasedataRoute(IDataEntityType entityType)
  {
    // The route keys are compared ignoring case.
    return DBRoute.basedata.getRouteKey().equalsIgnoreCase(entityType.getDBRouteKey());
  }

  public static boolean isBasedata(IDataEntityType entityType)
  {
    return baseDataEntityTypeCls.isAssignableFrom(entityType.getClass());
  }

  public static boolean isRefEntity(IDataEntityType entityType)
  {
    return refEntityTypeCls.isAssignableFrom(entityType.getClass());
  }

  /**
   * Returns a clone of the type the invoker reports, so callers get a separate instance; clone
   * failures are rethrown unchecked.
   */
  public static IDataEntityType getMulBasedataProp(IDataEntityProperty propertyType)
  {
    IDataEntityType mulBasedataPropDataEntityType = ormEntityInvoker.getMulBasedataPropDataEntityType(propertyType);
    try {
		return (IDataEntityType)mulBasedataPropDataEntityType.clone();
	} catch (CloneNotSupportedException e) {
		throw new RuntimeException("clone error", e);
	}
  }

  public static boolean isMulBasedataProp(IDataEntityProperty propertyType)
  {
    // A property counts as multi-basedata exactly when the invoker reports a type for it.
    return ormEntityInvoker.getMulBasedataPropDataEntityType(propertyType) != null;
  }

  /**
   * A type counts as multi-basedata when its parent has a property with the type's own name and
   * that property is multi-basedata; a type without a parent gives false.
   */
  public static boolean isMulBasedata(IDataEntityType entityType) {
    IDataEntityType mulbdMainEntityType = entityType.getParent();
    if (mulbdMainEntityType != null) {
      IDataEntityProperty fkProperty = mulbdMainEntityType.getProperties().get(entityType.getName());
      return isMulBasedataProp(fkProperty);
    }
    return false;
  }

  /**
   * Clones through the invoker and then rebuilds the clone's property list in the original's
   * order, matching by lower-case name. Example: original [Id, Name] and clone [name, id] end as
   * the clone's own objects ordered id, name. Clone properties whose names the original lacks are
   * dropped.
   */
  public static IDataEntityType cloneDataEntityType(IDataEntityType dt)
  {
    try(TraceSpan ts = Tracer.create("ORM", "cloneDataEntityType"))
    {
      IDataEntityType clone = ormEntityInvoker.cloneDataEntityType(dt);

      DataEntityPropertyCollection clonePS = clone.getProperties();
      Map<String, IDataEntityProperty> propertiesSet = new HashMap(clonePS.size());
      for (int i = 0; i < clonePS.size(); i++) {
        propertiesSet.put(clonePS.get(i).getName().toLowerCase(), clonePS.get(i));
      }
      // Clearing first makes each property appear once, positioned by the original's order.
      clonePS.clear();

      DataEntityPropertyCollection dtPS = dt.getProperties();
      for (int i = 0; i < dtPS.size(); i++) {
        clonePS.add(propertiesSet.get(dtPS.get(i).getName().toLowerCase()));
      }

      return clone;
    }
  }

  /**
   * @deprecated
   */
  public static DynamicObjectType getBaseDataEntityType(IComplexProperty basedataProperty, Map<String, IDataEntityType> entityTypeCache)
  {
    return (DynamicObjectType)innerGetBaseDataEntityType(basedataProperty, entityTypeCache);
  }

  /**
   * Resolves the referenced entity name through the invoker; a null name fails with a localized
   * message naming the parent and the property. The caller's map is tried first, then the
   * property's own complex type, and only then a full load, which also fills the map.
   */
  public static IDataEntityType innerGetBaseDataEntityType(IComplexProperty basedataProperty, Map<String, IDataEntityType> entityTypeCache)
  {
    String entityName = ormEntityInvoker.getBaseDataEntityName(basedataProperty);
    if (entityName == null) {
      throw new RuntimeException(BosRes.get("bos-ormengine", "ORMConfiguration_0", 
        "{0}'s property\"{1}\" referenced object is null.", new Object[] { basedataProperty.getParent(), basedataProperty.getName() }));
    }
    // onlyAtCache=true on an undotted name reads the map alone and never loads.
    IDataEntityType ret = getDataEntityType(entityName, entityTypeCache, true, false);
    if (ret == null) {
      if (basedataProperty.getComplexType() != null)
        ret = basedataProperty.getComplexType();
      else {
        ret = getDataEntityType(entityName, entityTypeCache, false, false);
      }
    }
    return ret;
  }

  public static boolean isMultiLangPropertyType(IDataEntityProperty peropertyType)
  {
    // A property counts as multi-language if its class is the multi-language text property class
    // or if its parent type is itself a multi-language type.
    boolean b = multiLangTextPropCls.isAssignableFrom(peropertyType.getClass());
    if (!b) {
      IDataEntityType dt = peropertyType.getParent();
      if (dt != null) {
        b = isMultiLangDataEntityType(dt);
      }
    }
    return b;
  }
  
  public static boolean isGLPropertyType(IDataEntityType dt, String propertyName)
  {
	  if(dt == null) {
		  return false;
	  }
	  
	  // True only for a multi-language text property that is not marked db-ignore.
	  IDataEntityProperty prop = dt.getProperties().get(propertyName);
	  if(multiLangTextPropCls.isAssignableFrom(prop.getClass()) && !prop.isDbIgnore()) {
		  return true;
	  }
	  return false;
  }

  public static boolean isEntryProPropertyType(IDataEntityProperty peropertyType)
  {
    return entryPropCls.isAssignableFrom(peropertyType.getClass());
  }

  public static boolean isMultiLangDataEntityType(IDataEntityType dt)
  {
    if (dt != null) {
      // Examples: name locale gives true whatever the alias; alias T_BD_X_L gives true; alias
      // TEMP_X_L gives false. The _L suffix test is case-sensitive, but the TEMP_ prefix test
      // ignores case.
      return (dt.getName().equalsIgnoreCase("locale")) || (dt.getAlias() != null && dt.getAlias().endsWith("_L")
              && ! dt.getAlias().toUpperCase().startsWith("TEMP_"));
    }
    else
    {
      return false;
    }
  }

  public static void setEntityMetaProvider(ORMEntityInvoker ormEntityInvoker)
  {
    // Replaces the invoker for every later call, including one loaded in the static initializer.
    ORMConfiguration.ormEntityInvoker = ormEntityInvoker;
  }

  /**
   * @deprecated
   */
  public static DynamicObjectType getDataEntityType(String entityNamePath, Map<String, IDataEntityType> entityTypeCache)
  {
    return (DynamicObjectType)innerGetDataEntityType(entityNamePath, entityTypeCache);
  }

  public static IDataEntityType innerGetDataEntityType(String entityNamePath, Map<String, IDataEntityType> entityTypeCache)
  {
    return getDataEntityType(entityNamePath, entityTypeCache, false, false);
  }

  public static IDataEntityType innerGetDataEntityType(String entityNamePath, Map<String, IDataEntityType> entityTypeCache, boolean judgeFlex)
  {
    return getDataEntityType(entityNamePath, entityTypeCache, false, judgeFlex);
  }

  /**
   * An undotted name is resolved directly. For a path such as bill.entry.material, bill is loaded,
   * each further segment is trimmed and looked up as a property, a collection segment moves to its
   * item type, and a complex segment moves to its complex type reloaded by name. Any other
   * property type throws IllegalArgumentException.
   */
  private static IDataEntityType getDataEntityType(String entityNamePath, Map<String, IDataEntityType> entityTypeCache, boolean onlyAtCache, boolean judgeFlex)
  {
    if (entityNamePath.indexOf('.') == -1)
    {
      if (onlyAtCache) {
        return entityTypeCache == null ? null : entityTypeCache.get(entityNamePath.toLowerCase());
      }
      return doGetDataEntityType(entityNamePath, entityTypeCache);
    }

    String[] entityNames = entityNamePath.split("\\.");

    IDataEntityType root = doGetDataEntityType(entityNames[0], entityTypeCache);
    IDataEntityType ret = root;
    for (int i = 1; i < entityNames.length; i++) {
      String entityName = entityNames[i].trim();
      IDataEntityProperty dp = ret.getProperties().get(entityName);
      if ((dp instanceof ICollectionProperty))
        ret = ((ICollectionProperty)dp).getItemType();
      else
      {
        if (!(dp instanceof IComplexProperty)) {
          throw new IllegalArgumentException(entityName + " is not an entity.");
        }

        ret = ((IComplexProperty)dp).getComplexType();
        // In cache-only mode the first complex segment returns the map's entry at once, and any
        // remaining segments are not walked.
        if (onlyAtCache) {
          return entityTypeCache == null ? null : entityTypeCache.get(ret.getName().toLowerCase());
        }
        if (judgeFlex) {
          // When judgeFlex is set, a property whose class is FlexProp resolves its target through
          // innerGetBaseDataEntityType instead of its declared complex type.
          if ("kd.bos.entity.property.FlexProp".equalsIgnoreCase(dp.getClass().getName()))
            ret = innerGetBaseDataEntityType((IComplexProperty)dp, entityTypeCache);
          else
            ret = doGetDataEntityType(ret.getName(), entityTypeCache);
        }
        else {
          ret = doGetDataEntityType(ret.getName(), entityTypeCache);
        }
      }
    }
    return ret;
  }

  /**
   * With a map, a lower-case key is looked up, and on a miss the type is loaded, cloned and
   * stored, so later callers sharing the map get the same clone. Without a map, each call loads
   * and clones afresh. Load failures surface as EntityNotExistsException with a map, and as
   * RuntimeException without one.
   */
  private static IDataEntityType doGetDataEntityType(String entityName, Map<String, IDataEntityType> entityTypeCache)
  {
    IDataEntityType type;
    if (entityTypeCache != null) {
      String key = entityName.toLowerCase();
      type = entityTypeCache.get(key);
      if (type == null) {
        // The finally block pairs every beginMeta with endMeta, even when loading fails.
        ORMCostStat stat = ORMCostStat.get().beginMeta();
        try {
          try(TraceSpan ts = Tracer.create("ORM", "getDataEntityType")) {
            type = (IDataEntityType)ormEntityInvoker.getDataEntityType(entityName);
            type = (IDataEntityType)type.clone();
            entityTypeCache.put(key, type);
          } catch (CloneNotSupportedException e) {
            throw new RuntimeException("clone error ", e);
          } catch (Exception e) {
            throw new EntityNotExistsException("Entity " + entityName + " get error: " + e.getMessage(), e);
          }
        } finally {
          stat.endMeta();
        }
      }
    }
    else
    {
      ORMCostStat stat = ORMCostStat.get().beginMeta();
      try {
    	try(TraceSpan ts = Tracer.create("ORM", "getDataEntityType")) {
	        DynamicObjectType dataEntityType = ormEntityInvoker.getDataEntityType(entityName);
	        type = (IDataEntityType)dataEntityType.clone();
    	}
      } catch (Exception e) {
        throw new RuntimeException("clone error ", e);
      } finally {
        stat.endMeta();
      }
    }
    return type;
  }

  /**
   * 当前账号是否只启用了一种语言（结果按账号缓存）
   */
  public static boolean useSingleLang() {
    if (enableSingleLang) {
      String accountId = RequestContextInfo.get().getAccountId();
      Boolean b = accountSingleLangCache.get(accountId);
      if (b == null) {
        // A count query returns exactly one row, so the single rs.next() is enough.
        int count = DB.query(DBRoute.basedata, "select count(1) c from t_int_enabledlanguagenew", rs -> {
          rs.next();
          int c = rs.getInt(1);
          if (c == 0) {
            c = 1;
          }
          return c;
        });
        b = count == 1;
        accountSingleLangCache.put(accountId, b);
      }
      return b;
    } else {
      return false;
    }
  }

  /**
   * 清除单语言账号缓存
   */
  public static void clearUseSingleLangCache() {
    // The configuration observer for orm.accountLang.clearCache also calls this, so the next
    // useSingleLang call queries again.
    accountSingleLangCache.clear();
  }

}
