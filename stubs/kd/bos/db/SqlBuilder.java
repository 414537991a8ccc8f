/* Stand-in for the host platform's SQL builder (kd.bos.db.SqlBuilder): collects SQL text and its "?"
 * parameters for DB.query. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds one SQL statement piece by piece together with its parameters.
 */
public class SqlBuilder {

    /**
     * Lists up to this size become "field IN (?,...)".
     */
    private static final int IN_LIST_SIZE = 1000;

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder() {
    }

    /**
     * Appends SQL text and the values of the "?" it contains.
     */
    public SqlBuilder append(String sql, Object... params) {
        this.sql.append(sql);
        if (params != null) {
            this.params.addAll(Arrays.asList(params));
        }
        return this;
    }

    /**
     * Appends " field IN (?,?,...)" and the values. A longer list of whole numbers is passed as one
     * array parameter ("field = ANY(?)"); any other longer list is split into IN lists joined by OR.
     */
    public SqlBuilder appendIn(String field, Object[] values) {
        if (values.length <= IN_LIST_SIZE) {
            appendInList(field, values, 0, values.length);
            return this;
        }
        Long[] longs = toLongs(values);
        if (longs != null) {
            sql.append(' ').append(field).append(" = ANY(?)");
            params.add(longs);
            return this;
        }
        sql.append(" (");
        for (int from = 0; from < values.length; from += IN_LIST_SIZE) {
            if (from > 0) {
                sql.append(" OR");
            }
            appendInList(field, values, from, Math.min(values.length, from + IN_LIST_SIZE));
        }
        sql.append(')');
        return this;
    }

    private void appendInList(String field, Object[] values, int from, int to) {
        sql.append(' ').append(field).append(" IN (");
        for (int i = from; i < to; i++) {
            if (i > from) {
                sql.append(',');
            }
            sql.append('?');
            params.add(values[i]);
        }
        sql.append(')');
    }

    private static Long[] toLongs(Object[] values) {
        Long[] longs = new Long[values.length];
        for (int i = 0; i < values.length; i++) {
            Object v = values[i];
            if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
                longs[i] = ((Number) v).longValue();
            } else {
                return null;
            }
        }
        return longs;
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql + " " + params;
    }
}
