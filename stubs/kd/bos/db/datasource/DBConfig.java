/* Stand-in for the host platform's data-source description (kd.bos.db.datasource.DBConfig): the one
 * PostgreSQL database every route leads to, from the settings ORM_DB_URL, ORM_DB_USER, ORM_DB_PASSWORD. */
package kd.bos.db.datasource;

import java.util.Objects;

/**
 * Describes one physical data source.
 * <p>
 * Each setting is read as a JVM system property, else as an environment variable, else the default:
 * {@code ORM_DB_URL} ({@code jdbc:postgresql://localhost:5432/orm}), {@code ORM_DB_USER} ({@code orm}),
 * {@code ORM_DB_PASSWORD} ({@code orm}).
 */
public final class DBConfig {

    public static final String URL_SETTING = "ORM_DB_URL";
    public static final String USER_SETTING = "ORM_DB_USER";
    public static final String PASSWORD_SETTING = "ORM_DB_PASSWORD";

    private final String url;
    private final String user;
    private final String password;
    /** name of a data source of its own held in this database (see DataSourceFactory), or null */
    private final String dataSource;

    DBConfig(String url, String user, String password) {
        this(url, user, password, null);
    }

    private DBConfig(String url, String user, String password, String dataSource) {
        this.url = url;
        this.user = user;
        this.password = password;
        this.dataSource = dataSource;
    }

    /**
     * @return a data source of its own, named {@code name}, in the same database as this one
     */
    DBConfig apart(String name) {
        return new DBConfig(url, user, password, name);
    }

    /**
     * @return the data source described by the current settings
     */
    static DBConfig fromSettings() {
        return new DBConfig(setting(URL_SETTING, "jdbc:postgresql://localhost:5432/orm"),
                setting(USER_SETTING, "orm"), setting(PASSWORD_SETTING, "orm"));
    }

    private static String setting(String name, String def) {
        String value = System.getProperty(name);
        if (value == null || value.isEmpty()) {
            value = System.getenv(name);
        }
        return value == null || value.isEmpty() ? def : value;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    String getPassword() {
        return password;
    }

    /**
     * Two data sources can share one query when they are the same database and neither is a data
     * source of its own.
     */
    public boolean canSharing(DBConfig other) {
        return equals(other);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DBConfig)) {
            return false;
        }
        DBConfig other = (DBConfig) o;
        return Objects.equals(url, other.url) && Objects.equals(user, other.user)
                && Objects.equals(dataSource, other.dataSource);
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, user, dataSource);
    }

    @Override
    public String toString() {
        return dataSource == null ? user + "@" + url : dataSource + ":" + user + "@" + url;
    }
}
