/* Stand-in for the host platform's base-data sync library (kd.bos.bdsync): no base-data synchronization is configured;
 * entity synchronization answers from the setting bdsync.entities. */
package kd.bos.bdsync;

/**
 * Gives the synchronization services. No base-data synchronization is configured. An entity is
 * synchronized to a route key only when the JVM system property {@value #ENTITIES_SETTING} lists the
 * pair as {@code entityName@routeKey} (comma-separated, case ignored; read on every call).
 */
public final class BDSyncFactory {

    public static final String ENTITIES_SETTING = "bdsync.entities";

    private static final BDSync BD_SYNC = (entityName, route) -> false;

    private static final EntitySync ENTITY_SYNC = (entityName, routeKey) -> {
        String setting = System.getProperty(ENTITIES_SETTING);
        if (setting == null || entityName == null || routeKey == null) {
            return false;
        }
        for (String pair : setting.split(",")) {
            if (pair.trim().equalsIgnoreCase(entityName + "@" + routeKey)) {
                return true;
            }
        }
        return false;
    };

    private BDSyncFactory() {
    }

    public static BDSync getBDSync() {
        return BD_SYNC;
    }

    public static EntitySync getEntitySync() {
        return ENTITY_SYNC;
    }
}
