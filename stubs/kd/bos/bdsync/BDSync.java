/* Stand-in for the host platform's base-data sync library (kd.bos.bdsync): whether an entity's data is copied to another route. */
package kd.bos.bdsync;

import kd.bos.db.DBRoute;

/**
 * Base-data synchronization between databases.
 */
public interface BDSync {

    /**
     * @return whether the entity's data is synchronized into the given route's database
     */
    boolean isAvailable(String entityName, DBRoute route);
}
