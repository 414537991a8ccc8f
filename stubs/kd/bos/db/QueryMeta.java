/* Stand-in for the host platform's query description (kd.bos.db.QueryMeta): the columns DBExt gives the
 * result, and per column a converter for the value read from the database. */
package kd.bos.db;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

/**
 * The RowMeta of a query's result, matched to the selected columns by position, and the converters
 * (decryption, privacy masking) applied to single columns before the value is given the field's type.
 */
public class QueryMeta {

    private RowMeta rowMeta;
    private final Map<Field, Function<Object, Object>> transFunctions = new HashMap<>();

    public QueryMeta() {
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public void setRowMeta(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    /**
     * Sets the converter of the column of this field (the same Field object as in the RowMeta).
     */
    public void setTransFunction(Field field, Function<Object, Object> transFunction) {
        transFunctions.put(field, transFunction);
    }

    /**
     * @return the converter of the field's column, or null
     */
    public Function<Object, Object> getTransFunction(Field field) {
        return transFunctions.get(field);
    }
}
