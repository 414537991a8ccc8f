/* Stand-in for the host platform's base-data sync library (kd.bos.bdsync): no synchronization is configured, so both answer false. */
package kd.bos.bdsync;

/**
 * Gives the synchronization services. No base-data or entity synchronization is configured: every
 * entity stays in its own database.
 */
public final class BDSyncFactory {

    private static final BDSync BD_SYNC = (entityName, route) -> false;

    private static final EntitySync ENTITY_SYNC = (entityName, routeKey) -> false;

    private BDSyncFactory() {
    }

    public static BDSync getBDSync() {
        return BD_SYNC;
    }

    public static EntitySync getEntitySync() {
        return ENTITY_SYNC;
    }
}
