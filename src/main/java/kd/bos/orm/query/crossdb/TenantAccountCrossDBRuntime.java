/*
 * Keeps a process-wide map from lower-cased table name to database route, filled by walking entity
 * metadata. getCrossDBTable uses that map, together with the current request's tenant and account,
 * to decide whether SQL run on one route must qualify a table of another route. parseEntityTables
 * must have run for a type before its tables can be found without an explicit route. The map is
 * static, keyed by table name only, and is only ever added to. Database configs are fetched afresh
 * on each call.
 */
package kd.bos.orm.query.crossdb;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.orm.query.privacy.PrivacyDataQuery;
import kd.bos.util.ConfigurationUtil;

/**
 * Which database each table of the current tenant and account lives in, and how a query running on
 * one route names a table of another route.
 * <p>
 * Cross-database access by schema: when {@link #isCrossDBEnable()} is on and a table's route and the
 * query's route are different databases, the table is named {@code <routeKey>.<table>} (each route's
 * tables are reachable in a schema named after the route key). Otherwise the table name is kept.
 */
public final class TenantAccountCrossDBRuntime {

    private static final String CROSSDB_ENABLE = "orm.crossdb.enable";

    /** lower-cased table name → route key */
    private static final Map<String, String> tableRoutes = new ConcurrentHashMap<>();

    private TenantAccountCrossDBRuntime() {
    }

    /**
     * Records the tables of a type (main table, table groups, locale table, entries and their
     * tables) with the type's route, and their privacy columns.
     */
    public static void parseEntityTables(IDataEntityType type, Map<String, IDataEntityType> entityTypeCache) {
        if (type == null) {
            return;
        }
        parseTables(type, type.getDBRouteKey(), 0);
    }

    /**
     * Records the type's own table, then recurses into each collection's item type with the same
     * route, so entries land under the parent's route. Nothing is recorded more than eight levels
     * down, and a type without a table alias ends the walk for its whole subtree.
     */
    private static void parseTables(IDataEntityType type, String routeKey, int depth) {
        String table = type.getAlias();
        if (table == null || table.isEmpty() || depth > 8) {
            return;
        }
        // A null route records no table, but the privacy columns below are still registered.
        if (routeKey != null) {
            tableRoutes.put(table.toLowerCase(), routeKey);
        }
        PrivacyDataQuery.registerPrivacyColumns(type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof ICollectionProperty) {
                IDataEntityType itemType = ((ICollectionProperty) p).getItemType();
                if (itemType != null) {
                    parseTables(itemType, routeKey, depth + 1);
                }
            } else {
                String group = p.getTableGroup();
                if (routeKey != null && group != null && !group.isEmpty()) {
                    // A table group has its own table named <table>_<group>, so table t_a with
                    // group g is recorded as t_a_g.
                    tableRoutes.put((table + '_' + group).toLowerCase(), routeKey);
                }
            }
        }
    }

    /**
     * Whether all the routes reach one physical database for the current tenant and account.
     */
    public static boolean useSameDB(Set<String> routeKeys) {
        // Every config is compared with the first one found; an empty set, or routes with no
        // configs, give true.
        DBConfig first = null;
        for (String routeKey : routeKeys) {
            for (DBConfig config : dbConfigs(routeKey)) {
                if (first == null) {
                    first = config;
                } else if (!first.canSharing(config)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The cross-database switch (default off).
     */
    public static boolean isCrossDBEnable() {
        return ConfigurationUtil.getBoolean(CROSSDB_ENABLE, false);
    }

    /**
     * The name under which SQL running on {@code queryRouteKey} reaches {@code table}.
     *
     * @param tableRouteKey route of the table; null to use the route recorded by parseEntityTables
     */
    public static String getCrossDBTable(String tableRouteKey, String table, String queryRouteKey,
            boolean withCrossDBObjectOrFilter) {
        if (table == null || queryRouteKey == null || !isCrossDBEnable()) {
            return table;
        }
        if (tableRouteKey == null) {
            // The lookup uses the lower-cased name, the same form parseTables stores.
            tableRouteKey = tableRoutes.get(table.toLowerCase());
        }
        if (tableRouteKey == null || tableRouteKey.equalsIgnoreCase(queryRouteKey)) {
            return table;
        }
        // A single pair of configs that cannot share is enough to qualify the name, e.g. route r1
        // and table t_x give r1.t_x. When every pair can share, or either route has no configs,
        // the plain name is kept.
        for (DBConfig tableConfig : dbConfigs(tableRouteKey)) {
            for (DBConfig queryConfig : dbConfigs(queryRouteKey)) {
                if (!tableConfig.canSharing(queryConfig)) {
                    return tableRouteKey + '.' + table;
                }
            }
        }
        return table;
    }

    private static Set<DBConfig> dbConfigs(String routeKey) {
        // Without a RequestContext, the tenant and the account are passed as null.
        RequestContext rc = RequestContext.get();
        return DataSourceFactory.getDBConfigs(rc == null ? null : rc.getTenantId(), routeKey,
                rc == null ? null : rc.getAccountId(), new String[0]);
    }
}
