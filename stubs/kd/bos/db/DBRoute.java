/* Stand-in for the host platform's database route (kd.bos.db.DBRoute): a value object naming the
 * route of an entity's tables. Every route of the stand-in leads to the one PostgreSQL database. */
package kd.bos.db;

import java.util.Objects;

/**
 * The route key under which a group of tables is reached. Two routes are equal when their keys are.
 */
public class DBRoute {

    /**
     * The route of the system tables; key "base".
     */
    public static final DBRoute base = new DBRoute("base");

    /**
     * The route of the base data tables; key "basedata". Entity metadata on this route must carry
     * the same key (compared ignoring case).
     */
    public static final DBRoute basedata = new DBRoute("basedata");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof DBRoute && Objects.equals(routeKey, ((DBRoute) o).routeKey);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(routeKey);
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
