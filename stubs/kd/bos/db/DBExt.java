/* Stand-in for the host platform's typed query facade (kd.bos.db.DBExt): runs the ORM's main queries
 * like DB does and gives each column the type and converter its QueryMeta names. */
package kd.bos.db;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Queries whose result takes the RowMeta of a {@link QueryMeta}: the selected columns are matched to
 * its fields by position. The value of each column first goes through the field's converter, if
 * any, then is given the field's type: Long, Integer, BigDecimal, Double, String, Boolean (from a
 * boolean, from '1'/'0' or 'true'/'false' text, or from a number) or Timestamp (for the date and the
 * timestamp type). Columns of the unknown and the null type keep the value as read.
 */
public final class DBExt {

    private DBExt() {
    }

    /**
     * Runs the query and reads all its rows into a data set with the QueryMeta's RowMeta.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params, QueryMeta meta) {
        RowMeta rowMeta = meta.getRowMeta();
        Field[] fields = rowMeta.getFields();
        List<Function<Object, Object>> transFunctions = new ArrayList<>(fields.length);
        for (Field field : fields) {
            transFunctions.add(meta.getTransFunction(field));
        }
        List<Object[]> rows = DB.query(route, sql, params, rs -> {
            int count = rs.getMetaData().getColumnCount();
            if (count < fields.length) {
                throw new IllegalArgumentException("The query gives " + count + " columns, the QueryMeta "
                        + fields.length + ": " + rowMeta + " SQL: " + sql);
            }
            List<Object[]> values = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    Object value = DB.normalize(rs.getObject(i + 1));
                    Function<Object, Object> transFunction = transFunctions.get(i);
                    if (transFunction != null) {
                        value = transFunction.apply(value);
                    }
                    row[i] = convert(value, fields[i]);
                }
                values.add(row);
            }
            return values;
        });
        return Algo.create(algoKey).createDataSet(rows, rowMeta);
    }

    /**
     * Runs the query like {@link #queryDataSet} and reads the first peekingSize rows ahead.
     */
    public static PeekingDataSet queryPeekingDataSet(String algoKey, DBRoute route, String sql, Object[] params,
            int peekingSize, QueryMeta meta) {
        DataSet dataSet = queryDataSet(algoKey, route, sql, params, meta);
        List<Row> peekingRows = new ArrayList<>();
        while (peekingRows.size() < peekingSize && dataSet.hasNext()) {
            peekingRows.add(dataSet.next());
        }
        return new PeekingDataSet(algoKey, peekingRows, dataSet);
    }

    private static Object convert(Object value, Field field) {
        if (value == null) {
            return null;
        }
        DataType type = field.getDataType();
        try {
            if (type == DataType.StringType) {
                if (value instanceof BigDecimal) {
                    return ((BigDecimal) value).toPlainString();
                }
                return value instanceof String ? value : String.valueOf(value);
            }
            if (type == DataType.LongType) {
                if (value instanceof Long) {
                    return value;
                }
                if (value instanceof BigDecimal) {
                    return ((BigDecimal) value).longValueExact();
                }
                if (value instanceof Number) {
                    return ((Number) value).longValue();
                }
                if (value instanceof Boolean) {
                    return ((Boolean) value) ? 1L : 0L;
                }
                return new BigDecimal(value.toString().trim()).longValueExact();
            }
            if (type == DataType.IntegerType) {
                if (value instanceof Integer) {
                    return value;
                }
                if (value instanceof BigDecimal) {
                    return ((BigDecimal) value).intValueExact();
                }
                if (value instanceof Number) {
                    return ((Number) value).intValue();
                }
                if (value instanceof Boolean) {
                    return ((Boolean) value) ? 1 : 0;
                }
                return new BigDecimal(value.toString().trim()).intValueExact();
            }
            if (type == DataType.BigDecimalType) {
                if (value instanceof BigDecimal) {
                    return value;
                }
                if (value instanceof Long || value instanceof Integer) {
                    return BigDecimal.valueOf(((Number) value).longValue());
                }
                if (value instanceof BigInteger) {
                    return new BigDecimal((BigInteger) value);
                }
                return new BigDecimal(value.toString().trim());
            }
            if (type == DataType.DoubleType) {
                if (value instanceof Double) {
                    return value;
                }
                if (value instanceof Number) {
                    return ((Number) value).doubleValue();
                }
                return Double.valueOf(value.toString().trim());
            }
            if (type == DataType.BooleanType) {
                return toBoolean(value);
            }
            if (type == DataType.DateType || type == DataType.TimestampType) {
                if (value instanceof Timestamp) {
                    return value;
                }
                if (value instanceof Date) {
                    return new Timestamp(((Date) value).getTime());
                }
                if (value instanceof LocalDateTime) {
                    return Timestamp.valueOf((LocalDateTime) value);
                }
                if (value instanceof LocalDate) {
                    return Timestamp.valueOf(((LocalDate) value).atStartOfDay());
                }
                return Timestamp.valueOf(value.toString().trim());
            }
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Cannot read " + value + " (" + value.getClass().getName()
                    + ") as " + type + " for field " + field.getAlias(), e);
        }
        return value;
    }

    private static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        if ("1".equals(text) || "true".equalsIgnoreCase(text)) {
            return Boolean.TRUE;
        }
        if ("0".equals(text) || "false".equalsIgnoreCase(text) || text.isEmpty()) {
            return Boolean.FALSE;
        }
        throw new IllegalArgumentException("not a boolean: " + text);
    }
}
