/*
 * Singleton Distinctable that reports DISTINCT as needed in every case, ignoring the entity type,
 * the select-field map and the context.
 */
package kd.bos.orm.query;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public final class WithDistinctable implements Distinctable {
	
	/**
	 * Created eagerly when the class loads; the private constructor keeps this the only instance.
	 */
	private static final WithDistinctable instance = new WithDistinctable();
	
	public static WithDistinctable get() {
		return instance;
	}
	
	private WithDistinctable() {
	}

	@Override
	@ScriptDeprecated
	public boolean distinct(IDataEntityType entityType, Map<String, Boolean> joinEntitySelectFieldMap,
			QContext ctx) {
		return true;
	}

}
