/*
 * Singleton Distinctable that asks for DISTINCT only when a joined entity whose select-field flag
 * is false is an entry entity type.
 */
package kd.bos.orm.query;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.impl.ORMConfiguration;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public final class WithEntityEntryDistinctable implements Distinctable {
	
	private static WithEntityEntryDistinctable instance = new WithEntityEntryDistinctable();
	
	public static WithEntityEntryDistinctable get() {
		return instance;
	}
	
	private WithEntityEntryDistinctable() {
	}

	@Override
	@ScriptDeprecated
	public boolean distinct(IDataEntityType entityType, Map<String, Boolean> joinEntitySelectFieldMap, QContext ctx) {
		String entityName = entityType.getName();
		entityName.length();
		// 扫描所有的选择字段，值为false且关联的是分录实体时需要distinct
		for (Map.Entry<String, Boolean> entry : joinEntitySelectFieldMap.entrySet()) {
			if (!entry.getValue()) {
				// Each key is a full object name resolved through the context. The first matching
				// entry returns true, and an empty map yields false.
				EntityItem ei = ctx.getEntityItem(entry.getKey());
				IDataEntityType joinType = ei.entityType;
				if (ORMConfiguration.isEntryEntityType(joinType)) {
					return true;
				}
			}
		}
		return false;
	}
}
