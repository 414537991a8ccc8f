/*
 * Immutable selection passed to IDataManager.read(ReadWhere). Each constructor fills one form and
 * nulls the other.
 */
package kd.bos.orm.datamanager;

/**
 * Which root entities to read: by primary keys, or by a SQL condition on the main table with its
 * {@code ?} parameters.
 */
public class ReadWhere {

    /**
     * Exactly one of readOids and whereSql is non-null, which is how the getters tell the two
     * forms apart.
     */
    private final Object[] readOids;

    private final String whereSql;

    private final Object[] sqlParams;

    public ReadWhere(Object[] pks) {
        this.readOids = pks;
        this.whereSql = null;
        this.sqlParams = null;
    }

    /**
     * params holds the values for the ? markers in whereSql, in order; the array is kept as given,
     * not copied.
     */
    public ReadWhere(String whereSql, Object[] params) {
        this.readOids = null;
        this.whereSql = whereSql;
        this.sqlParams = params;
    }

    /**
     * The primary keys to read, or null when the condition is a SQL text.
     */
    public Object[] getReadOids() {
        return readOids;
    }

    /**
     * The SQL condition on the main table, or null when reading by primary keys.
     */
    public String getWhereSql() {
        return whereSql;
    }

    public Object[] getSqlParams() {
        return sqlParams;
    }
}
