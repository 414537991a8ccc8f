/*
 * Resolves dotted object names such as "a.b.c" into EntityItem query nodes, building each one from
 * entity metadata the first time it is asked for and caching it by full name. load(fullObjectName)
 * recurses on the parent prefix, so every ancestor is resolved and cached before its child. Each
 * built item registers itself and its sub-items through toEntityItemMap. The map may be shared
 * with another context's loader, so items loaded by either are visible to both.
 */
package kd.bos.orm.query;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.ORMHint;
import kd.bos.orm.impl.ORMConfiguration;

public class EntityItemLazyLoader {
	private final ORMHint hint;
	private final Map<String, EntityItem> entityItemMap;
	private final Map<String, IDataEntityType> entityTypeCache;
	
	public EntityItemLazyLoader(final ORMHint hint,final QContext allCtx, final Map<String, IDataEntityType> entityTypeCache) {
		this.hint = hint;
		// With a context, this reuses its loader's map instance rather than copying it, so later
		// loads land in the shared map.
		this.entityItemMap = allCtx == null ? new HashMap<>() : allCtx.entityItemLoader.entityItemMap;
		this.entityTypeCache = entityTypeCache;
	}
	
	public EntityItem load(final IDataEntityType entityType, final String asObjectName) {
		// The name lookup may itself build the item from metadata when the name has no dot; the
		// passed type is used only if that lookup yields null.
		EntityItem ei = load(asObjectName);
		if (ei == null) {
			ei = EntityItem.from(entityType, asObjectName, 1, entityTypeCache, hint);
			entityItemMap.putAll(ei.toEntityItemMap());
		}
		return ei;
	}
	
	public EntityItem load(final String fullObjectName) {
		EntityItem ei = entityItemMap.get(fullObjectName);
		
		if (ei == null) {
			int p = fullObjectName.lastIndexOf('.');
			if (p == -1) {// 可能是别名，尝试取元数据
				try {
					// 可能缓存过了
					IDataEntityType entityType = ORMConfiguration.innerGetDataEntityType(fullObjectName, entityTypeCache);
					ei = EntityItem.from(entityType, fullObjectName, 1, entityTypeCache, hint);
					entityItemMap.putAll(ei.toEntityItemMap());
				} catch (EntityNotExistsException e) {
					// An unknown top-level name yields null instead of an exception, and each
					// caller up the recursion then returns null too.
					return null;
				}
			} else {
				String parentFullObjectName = fullObjectName.substring(0, p);
				EntityItem parentEI = load(parentFullObjectName);
				if (parentEI == null) {
					return null;
				}
				
				// Building the parent may already have registered this child through
				// toEntityItemMap, so the map is checked again before building it.
				ei = entityItemMap.get(fullObjectName);
				
				if (ei != null) {
					return ei;
				}
				
				String propertyName = fullObjectName.substring(p + 1);
				IDataEntityProperty property = parentEI.entityType.getProperties().get(propertyName);
				
				if (property == null) {
					if (ORMConfiguration.isEntryEntityType(parentEI.entityType)) {
						throw new NoSuchPropertyException(
								BosRes.get("bos-ormengine", "EntityItemLazyLoader_0",
										"Entity %1$s's property %2$s does not exist;Or the property's db field is not configured.",
										new Object[] { parentFullObjectName, propertyName }));
					}
					// 属性不存在时补全父实体的属性后再取
					parentEI.replaceFullProperties();
					property = parentEI.entityType.getProperties().get(propertyName);
				}
				if (property instanceof IComplexProperty) {
					IDataEntityType entityType = ORMConfiguration.innerGetBaseDataEntityType((IComplexProperty) property, entityTypeCache);
					ei = EntityItem.from(parentEI, null, entityType, false, fullObjectName, 1, 1, entityTypeCache, hint);
					ei.joinProperty = new EntityItemJoinProperty(parentEI, property, entityTypeCache);
					
					entityItemMap.putAll(ei.toEntityItemMap());
				} else {// 非复杂类型属性：在父实体已加载的子项中查找
					// This branch is also reached when the property is still missing after the
					// refill; if no sub-item matches, ei stays null and null is returned.
					for (EntityItem subItem : parentEI.subItems) {
						if (subItem.getFullObjectName().equals(fullObjectName)) {
							return subItem;
						}
					}
				}
			}
			
		}
		return ei;
	}
	
	
	
	public EntityItem reLoad(EntityItem parentItem, EntityItemJoinProperty joinProperty, IDataEntityType entityType,
			String objectName, Map<String, IDataEntityType> tempEntityTypeCache, final ORMHint hint) {
		
		EntityItem ei = EntityItem.from(parentItem, joinProperty, entityType, true, objectName, 1, 1, tempEntityTypeCache, hint);
		entityItemMap.put(objectName, ei);
		// Both caches are overwritten under objectName, so a later load of that name returns this
		// rebuilt item.
		entityTypeCache.put(objectName,entityType);
		return ei;
	}
}
