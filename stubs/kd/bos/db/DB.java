/* Stand-in for the host platform's database access facade (kd.bos.db.DB): runs the ORM's SQL on the
 * PostgreSQL server over JDBC, on the current TX scope's connection or else on an autocommit one. */
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.xdb.exception.ExceptionUtil;

/**
 * Runs SQL statements.
 * <p>
 * Every route leads to the one PostgreSQL database; no table is sharded. Inside a transaction
 * ({@link TX}) statements run on the transaction's connection, otherwise on an autocommit connection.
 * The SQL is given in the ORM's dialect: {@code SELECT [DISTINCT] TOP n[,start]} and the one-argument
 * {@code TO_CHAR(x)} are translated for PostgreSQL, everything else runs as written. Parameters
 * ({@code ?}) are bound as follows: a java.util.Date as a Timestamp; a Boolean as the untyped text '1' or
 * '0', which PostgreSQL takes for a boolean as well as for a char(1) column; a String as untyped text
 * (cast to the column's type); a Long[] (see SqlBuilder.appendIn) as a bigint array; null as an
 * untyped null. A failing statement throws a KDException (BosErrorCode.sQL) naming the SQL; inside a
 * transaction it also makes the transaction roll back when it ends.
 */
public final class DB {

    private DB() {
    }

    /**
     * Runs a query and reads all its rows into a data set. Column names are the result's column
     * labels; column types follow the SQL types (bigint Long, integer and smallint Integer, numeric
     * BigDecimal, real and double Double, text types String, boolean Boolean, date Date, timestamp
     * Timestamp, other types Unknown).
     *
     * @param params the values of the "?", or null when there are none
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            int count = md.getColumnCount();
            Field[] fields = new Field[count];
            for (int i = 0; i < count; i++) {
                fields[i] = new Field(md.getColumnLabel(i + 1), dataType(md.getColumnType(i + 1)),
                        md.isNullable(i + 1) != ResultSetMetaData.columnNoNulls);
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] values = new Object[count];
                for (int i = 0; i < count; i++) {
                    values[i] = normalize(rs.getObject(i + 1));
                }
                rows.add(values);
            }
            return Algo.create(algoKey).createDataSet(rows, new RowMeta(fields));
        });
    }

    private static DataType dataType(int sqlType) {
        switch (sqlType) {
        case Types.BIGINT:
            return DataType.LongType;
        case Types.INTEGER:
        case Types.SMALLINT:
        case Types.TINYINT:
            return DataType.IntegerType;
        case Types.NUMERIC:
        case Types.DECIMAL:
            return DataType.BigDecimalType;
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
            return DataType.DoubleType;
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.NCHAR:
        case Types.NVARCHAR:
        case Types.CLOB:
            return DataType.StringType;
        case Types.BOOLEAN:
        case Types.BIT:
            return DataType.BooleanType;
        case Types.DATE:
            return DataType.DateType;
        case Types.TIMESTAMP:
        case Types.TIMESTAMP_WITH_TIMEZONE:
            return DataType.TimestampType;
        default:
            return DataType.UnknownType;
        }
    }

    /**
     * Small integers become Integer and floats Double, the Java types of their column types.
     */
    static Object normalize(Object value) {
        if (value instanceof Short || value instanceof Byte) {
            return ((Number) value).intValue();
        }
        if (value instanceof Float) {
            return Double.valueOf(value.toString());
        }
        return value;
    }

    /**
     * Runs a query and hands the open result set to the handler; the result set is closed afterwards.
     */
    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    /**
     * Runs a query and hands the open result set to the handler; the result set is closed afterwards.
     *
     * @param params the values of the "?", or null when there are none
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        String pgSql = KSqlTranslator.translate(sql);
        return withConnection(pgSql, con -> {
            try (PreparedStatement ps = con.prepareStatement(pgSql)) {
                bind(con, ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    /**
     * Runs the query a SqlBuilder has built.
     */
    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSQL(), sql.getParams(), handler);
    }

    /**
     * Runs the callable outside the current transaction: the statements it runs use autocommit
     * connections of their own. A checked exception is rethrown unchecked.
     */
    public static <T> T queryAlone(Callable<T> callable) {
        try (TXHandle h = TX.notSupported("queryAlone")) {
            return callable.call();
        } catch (Exception e) {
            throw ExceptionUtil.asRuntimeException(e);
        }
    }

    /**
     * Runs an INSERT, UPDATE, DELETE or DDL statement.
     *
     * @param params the values of the "?", or null when there are none
     * @return the number of rows changed
     */
    public static int execute(DBRoute route, String sql, Object[] params) {
        String pgSql = KSqlTranslator.translate(sql);
        return withConnection(pgSql, con -> {
            try (PreparedStatement ps = con.prepareStatement(pgSql)) {
                bind(con, ps, params);
                return ps.executeUpdate();
            }
        });
    }

    /**
     * Runs one statement once per parameter array, as one JDBC batch.
     *
     * @return the update count of each run
     */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        String pgSql = KSqlTranslator.translate(sql);
        return withConnection(pgSql, con -> {
            try (PreparedStatement ps = con.prepareStatement(pgSql)) {
                for (Object[] params : paramsList) {
                    bind(con, ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    /**
     * @return the kind of database named by the database product name of a connection's metadata
     */
    public static DBType getDBType(DBRoute route) {
        return withConnection("getDBType", con -> DBType.valueOf(con.getMetaData().getDatabaseProductName()));
    }

    /**
     * @return false: no table is sharded
     */
    public static boolean isDatabaseSharded(String tableName) {
        return false;
    }

    /**
     * @return a new id for a row of the table, unique across processes (see {@link #genLongIds})
     */
    public static long genLongId(String tableName) {
        return genLongIds(tableName, 1)[0];
    }

    /**
     * Draws ids from the table's PostgreSQL sequence {@code seq_<table name>} (lower case; longer names
     * are shortened with a hash), which is created when missing, starting at 1000000. The ids are
     * unique across processes and are not given back when a transaction rolls back.
     */
    public static long[] genLongIds(String tableName, int count) {
        if (count <= 0) {
            return new long[0];
        }
        String sequence = sequenceName(tableName);
        Connection con = null;
        try {
            con = DataSourceFactory.getConnection();
            try {
                return nextValues(con, sequence, count);
            } catch (SQLException e) {
                if (!"42P01".equals(e.getSQLState())) {
                    throw e;
                }
            }
            try (PreparedStatement ps = con.prepareStatement(
                    "CREATE SEQUENCE IF NOT EXISTS " + sequence + " START WITH 1000000")) {
                ps.execute();
            } catch (SQLException e) {
                // Another process created it at the same moment ("23505" or "42P07").
                if (!"23505".equals(e.getSQLState()) && !"42P07".equals(e.getSQLState())) {
                    throw e;
                }
            }
            return nextValues(con, sequence, count);
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, "Cannot draw ids for " + tableName + ": " + e.getMessage());
        } finally {
            DataSourceFactory.releaseConnection(con);
        }
    }

    private static long[] nextValues(Connection con, String sequence, int count) throws SQLException {
        long[] ids = new long[count];
        try (PreparedStatement ps = con.prepareStatement(
                "SELECT nextval(CAST(? AS regclass)) FROM generate_series(1, ?)")) {
            ps.setString(1, sequence);
            ps.setInt(2, count);
            try (ResultSet rs = ps.executeQuery()) {
                int i = 0;
                while (rs.next()) {
                    ids[i++] = rs.getLong(1);
                }
            }
        }
        return ids;
    }

    private static String sequenceName(String tableName) {
        StringBuilder name = new StringBuilder("seq_");
        for (char c : tableName.toLowerCase(Locale.ENGLISH).toCharArray()) {
            name.append(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' ? c : '_');
        }
        if (name.length() > 63) {
            String hash = Integer.toHexString(tableName.toLowerCase(Locale.ENGLISH).hashCode());
            name.setLength(62 - hash.length());
            name.append('_').append(hash);
        }
        return name.toString();
    }

    /**
     * @return a new string id for a row of the table: the decimal form of a {@link #genLongId} value
     */
    public static String genStringId(String tableName) {
        return String.valueOf(genLongId(tableName));
    }

    /**
     * @return new string ids for rows of the table, as {@link #genStringId}
     */
    public static String[] genStringIds(String tableName, int count) {
        long[] ids = genLongIds(tableName, count);
        String[] result = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            result[i] = String.valueOf(ids[i]);
        }
        return result;
    }

    /**
     * Work on a connection.
     */
    interface ConnectionWork<T> {
        T run(Connection con) throws Exception;
    }

    /**
     * Runs the work on the transaction's connection, or on an autocommit connection outside a
     * transaction.
     */
    static <T> T withConnection(String sql, ConnectionWork<T> work) {
        boolean inTX = TX.inTX();
        Connection con = null;
        try {
            con = inTX ? TX.__getConnectionSkipWriteArchiveCheck(null, false) : DataSourceFactory.getConnection();
            return work.run(con);
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage() + " SQL: " + sql);
        } catch (Exception e) {
            throw ExceptionUtil.asRuntimeException(e);
        } finally {
            if (!inTX) {
                DataSourceFactory.releaseConnection(con);
            }
        }
    }

    /**
     * Binds the parameters of a statement (see the class comment).
     */
    static void bind(Connection con, PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            int index = i + 1;
            if (value == null) {
                ps.setNull(index, Types.NULL);
            } else if (value instanceof Boolean) {
                ps.setObject(index, ((Boolean) value) ? "1" : "0", Types.OTHER);
            } else if (value instanceof java.util.Date && !(value instanceof java.sql.Date)
                    && !(value instanceof java.sql.Time)) {
                ps.setTimestamp(index, value instanceof Timestamp ? (Timestamp) value
                        : new Timestamp(((java.util.Date) value).getTime()));
            } else if (value instanceof Character) {
                ps.setString(index, value.toString());
            } else if (value instanceof Long[]) {
                ps.setArray(index, con.createArrayOf("int8", (Long[]) value));
            } else if (value instanceof BigDecimal) {
                ps.setBigDecimal(index, (BigDecimal) value);
            } else {
                ps.setObject(index, value);
            }
        }
    }
}
