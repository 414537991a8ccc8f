/* Stand-in for the host platform's temporary-table handle (kd.bos.xdb.temptable.facade.TemptableFacade):
 * a real PostgreSQL table named TMP_..., with one column holding a set of values, dropped on close. */
package kd.bos.xdb.temptable.facade;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import kd.bos.db.DBRoute;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * A table holding one set of values, for joining a query on it instead of passing a huge IN list.
 * <p>
 * {@link #create(DBRoute, Class, Collection)} creates the table (an ordinary table named
 * {@code TMP_<32 hex digits>} with the single column {@link #COLUMN_NAME}), fills it with the distinct
 * non-null values and records it in the innermost open {@link TemptableFacadeContext}. It is created,
 * filled, emptied and dropped on connections of its own, outside any transaction, so every
 * connection sees it at once. {@link #close()} drops it; inside a transaction the drop waits until
 * the transaction has ended, because the transaction may still hold a lock on the table.
 */
public final class TemptableFacade implements AutoCloseable {

    private static final Log log = LogFactory.getLog(TemptableFacade.class);

    /**
     * The name of the table's only column.
     */
    public static final String COLUMN_NAME = "fid";

    private final String tableName;
    private boolean closed;
    private boolean dropPending;

    private TemptableFacade(String tableName) {
        this.tableName = tableName;
    }

    /**
     * Creates a table for a set of values and fills it.
     *
     * @param dbRoute   the route of the query that will join the table (every route is the one database)
     * @param valueType the Java type of the values; it gives the column type: whole numbers (Long,
     *                  Integer, Short, Byte) BIGINT, other numbers NUMERIC, dates TIMESTAMP, anything
     *                  else VARCHAR. Values of another type are cast to it (a text id to BIGINT).
     * @param values    the values; nulls and repeats are left out
     * @return the table, recorded in the innermost open TemptableFacadeContext if there is one
     */
    public static TemptableFacade create(DBRoute dbRoute, Class<?> valueType, Collection<?> values) {
        String columnType = columnType(valueType);
        String tableName = "TMP_" + UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
        List<String> texts = new ArrayList<>(values.size());
        for (Object value : values) {
            if (value != null) {
                texts.add(toText(value));
            }
        }
        Connection con = null;
        try {
            con = DataSourceFactory.getConnection();
            try (Statement st = con.createStatement()) {
                st.execute("CREATE TABLE " + tableName + " (" + COLUMN_NAME + " " + columnType + ")");
            }
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO " + tableName + " (" + COLUMN_NAME
                    + ") SELECT DISTINCT CAST(v AS " + columnType + ") FROM unnest(CAST(? AS text[])) AS u(v)")) {
                ps.setArray(1, con.createArrayOf("text", texts.toArray()));
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            if (con != null) {
                drop(tableName);
            }
            throw new RuntimeException("Cannot create temporary table " + tableName + ": " + e.getMessage(), e);
        } finally {
            DataSourceFactory.releaseConnection(con);
        }
        TemptableFacade table = new TemptableFacade(tableName);
        TemptableFacadeContext context = TemptableFacadeContexts.current();
        if (context != null) {
            context.add(table);
        }
        return table;
    }

    private static String columnType(Class<?> valueType) {
        if (valueType == Long.class || valueType == long.class || valueType == Integer.class
                || valueType == int.class || valueType == Short.class || valueType == short.class
                || valueType == Byte.class || valueType == byte.class) {
            return "BIGINT";
        }
        if (valueType != null && Number.class.isAssignableFrom(valueType)
                || valueType == double.class || valueType == float.class) {
            return "NUMERIC";
        }
        if (valueType != null && Date.class.isAssignableFrom(valueType)) {
            return "TIMESTAMP";
        }
        return "VARCHAR";
    }

    private static String toText(Object value) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime()).toString();
        }
        return String.valueOf(value);
    }

    /**
     * @return the table name, "TMP_" followed by 32 upper-case hex digits
     */
    public String getTableName() {
        return tableName;
    }

    /**
     * @return the name of the table's only column ({@link #COLUMN_NAME})
     */
    public String getColumnName() {
        return COLUMN_NAME;
    }

    /**
     * Deletes the rows of the table at once.
     */
    public void deleteData() {
        if (!closed) {
            executeAlone("DELETE FROM " + tableName, "Cannot delete the rows of temporary table " + tableName);
        }
    }

    /**
     * Drops the table; inside a transaction, once the transaction has ended.
     */
    @Override
    public void close() {
        if (closed || dropPending) {
            return;
        }
        if (TX.inTX()) {
            dropPending = true;
            TX.addCommitListener(new CommitListener() {
                @Override
                public void onCommitted() {
                }

                @Override
                public void onEnded(boolean rollbacked) {
                    dropPending = false;
                    close();
                }
            });
            return;
        }
        closed = true;
        drop(tableName);
    }

    private static void drop(String tableName) {
        executeAlone("DROP TABLE IF EXISTS " + tableName, "Cannot drop temporary table " + tableName);
    }

    /** Runs a statement on a connection of its own, outside any transaction; a failure is logged. */
    private static void executeAlone(String sql, String failure) {
        Connection con = null;
        try {
            con = DataSourceFactory.getConnection();
            try (Statement st = con.createStatement()) {
                st.execute(sql);
            }
        } catch (SQLException e) {
            log.error(failure, e);
        } finally {
            DataSourceFactory.releaseConnection(con);
        }
    }

    @Override
    public String toString() {
        return tableName;
    }
}
