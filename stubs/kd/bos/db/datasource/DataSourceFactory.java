/* Stand-in for the host platform's data-source registry (kd.bos.db.datasource): every route leads to the
 * one PostgreSQL database of DBConfig (some may count as data sources of their own); pools its connections. */
package kd.bos.db.datasource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Resolves data sources and opens connections to them.
 */
public final class DataSourceFactory {

    private static final int MAX_IDLE = 8;

    private static volatile DBConfig config;

    private static final ConcurrentLinkedDeque<Connection> IDLE = new ConcurrentLinkedDeque<>();

    private DataSourceFactory() {
    }

    /**
     * JVM system property: route keys (comma-separated) whose tables count as a data source of their
     * own, one per route, which shares no query with the other routes. Their connections still go to
     * the one database. Read on every call; unset, every route is the one shared data source.
     */
    public static final String SEPARATE_ROUTES_SETTING = "ORM_DB_SEPARATE_ROUTES";

    /**
     * @return a new mutable set holding the data source of the tables: the one database, or the
     *         route's own data source when the route is named in {@link #SEPARATE_ROUTES_SETTING}
     */
    public static Set<DBConfig> getDBConfigs(String tenantId, String routeKey, String accountId, String[] tables) {
        Set<DBConfig> set = new HashSet<>();
        String separate = System.getProperty(SEPARATE_ROUTES_SETTING);
        if (separate != null && routeKey != null) {
            for (String key : separate.split(",")) {
                if (key.trim().equalsIgnoreCase(routeKey)) {
                    set.add(getDBConfig().apart(routeKey.toLowerCase(Locale.ENGLISH)));
                    return set;
                }
            }
        }
        set.add(getDBConfig());
        return set;
    }

    /**
     * @return the database every route leads to; the settings are read on the first call
     */
    public static DBConfig getDBConfig() {
        DBConfig c = config;
        if (c == null) {
            synchronized (DataSourceFactory.class) {
                c = config;
                if (c == null) {
                    c = DBConfig.fromSettings();
                    config = c;
                }
            }
        }
        return c;
    }

    /**
     * Takes an idle connection or opens a new one. It is in autocommit mode. Give it back with
     * {@link #releaseConnection(Connection)}.
     */
    public static Connection getConnection() throws SQLException {
        Connection con;
        while ((con = IDLE.pollFirst()) != null) {
            if (!con.isClosed()) {
                return con;
            }
        }
        DBConfig c = getDBConfig();
        Properties props = new Properties();
        props.setProperty("user", c.getUser());
        props.setProperty("password", c.getPassword());
        // Strings are sent untyped so that PostgreSQL casts them to the column's type, as a
        // numeric id given as text is compared with a bigint column.
        if (!c.getUrl().contains("stringtype=")) {
            props.setProperty("stringtype", "unspecified");
        }
        return DriverManager.getConnection(c.getUrl(), props);
    }

    /**
     * Returns a connection from {@link #getConnection()}. An open transaction on it is rolled back.
     */
    public static void releaseConnection(Connection con) {
        if (con == null) {
            return;
        }
        try {
            if (con.isClosed()) {
                return;
            }
            if (!con.getAutoCommit()) {
                con.rollback();
                con.setAutoCommit(true);
            }
            if (IDLE.size() < MAX_IDLE) {
                IDLE.offerFirst(con);
                return;
            }
        } catch (SQLException e) {
            // The connection is broken; it is closed below.
        }
        try {
            con.close();
        } catch (SQLException e) {
            // Nothing more can be done with it.
        }
    }
}
