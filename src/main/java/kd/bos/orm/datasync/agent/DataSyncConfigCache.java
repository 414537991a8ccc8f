/*
 * Answers which entity properties are synchronised for a sync type by reading a JVM system
 * property on each call. It keeps no state, so the single shared instance needs no locking and
 * changes to the property show at once.
 */
package kd.bos.orm.datasync.agent;

import java.util.Locale;

/**
 * The data sync configuration: which properties of an entity are synchronised for a sync type. No
 * data sync service runs with this library; a deployment that synchronises an entity names its
 * properties in the JVM system property {@code dts.<syncType>.fields.<entityName>} (lower-case
 * entity name), e.g. {@code dts.quicksearch.fields.bd_material=name,number}. Read on every call.
 */
public final class DataSyncConfigCache {

    private static final DataSyncConfigCache instance = new DataSyncConfigCache();

    private DataSyncConfigCache() {
    }

    public static DataSyncConfigCache get() {
        return instance;
    }

    /**
     * @return the comma-separated lower-case property names synchronised, or null when none
     */
    public String getFieldsByEntityName(String entityName, String syncType) {
        // A null name or type gives null, the same answer as an entity with no configuration.
        if (entityName == null || syncType == null) {
            return null;
        }
        // Only the entity name is lower-cased for the key, with the ENGLISH locale so the default
        // locale cannot change it; syncType is used as passed, so the property key must use the
        // caller's spelling, e.g. "quicksearch".
        String fields = System.getProperty("dts." + syncType + ".fields." + entityName.toLowerCase(Locale.ENGLISH));
        return fields == null ? null : fields.toLowerCase(Locale.ENGLISH);
    }
}
