package kd.bos.orm.query;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * A single abstract method, so a lambda can decide distinctness from the entity type, the
 * joined objects (each with whether a select field belongs to it) and the query context.
 */
@FunctionalInterface
@SdkPublic
public interface Distinctable {

    /**
     * Don't use scripts.
     * @param type type
     * @param joinEntitySelectFieldMap joinEntitySelectFieldMap
     * @param qContext qContext
     */
    @ScriptDeprecated
    boolean distinct(IDataEntityType type, Map<String, Boolean> joinEntitySelectFieldMap, QContext qContext);
}
