package kd.bos.orm.datasync.agent;

/**
 * The data sync configuration: which properties of an entity are synchronised for a sync type. No
 * data sync service runs with this library, so nothing is configured.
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
        return null;
    }
}
