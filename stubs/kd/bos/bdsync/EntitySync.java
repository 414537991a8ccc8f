/* Stand-in for the host platform's base-data sync library (kd.bos.bdsync): whether an entity is synchronized to a route key. */
package kd.bos.bdsync;

/**
 * Entity synchronization between databases.
 */
public interface EntitySync {

    /**
     * @return whether the entity is synchronized to the database of the route key
     */
    boolean isSync(String entityName, String routeKey);
}
