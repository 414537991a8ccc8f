/* Stand-in for the host platform's property-type to data-set-type mapping (kd.bos.db.DataSetDataType):
 * gives the kd.bos.algo.DataType constant for a Java type. */
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.algo.DataType;

/**
 * Maps the Java type of a property to the type of a data set column.
 */
public final class DataSetDataType {

    private DataSetDataType() {
    }

    /**
     * @return the column type for the Java type; {@link DataType#UnknownType} for a type it does not
     *         know (and for null)
     */
    public static DataType getDataType(Class<?> javaType) {
        if (javaType == null) {
            return DataType.UnknownType;
        }
        if (javaType == String.class || javaType == Character.class || javaType == char.class) {
            return DataType.StringType;
        }
        if (javaType == Long.class || javaType == long.class) {
            return DataType.LongType;
        }
        if (javaType == Integer.class || javaType == int.class || javaType == Short.class || javaType == short.class
                || javaType == Byte.class || javaType == byte.class) {
            return DataType.IntegerType;
        }
        if (javaType == BigDecimal.class) {
            return DataType.BigDecimalType;
        }
        if (javaType == Boolean.class || javaType == boolean.class) {
            return DataType.BooleanType;
        }
        if (javaType == Double.class || javaType == double.class || javaType == Float.class
                || javaType == float.class) {
            return DataType.DoubleType;
        }
        if (Timestamp.class.isAssignableFrom(javaType)) {
            return DataType.TimestampType;
        }
        if (Date.class.isAssignableFrom(javaType)) {
            return DataType.DateType;
        }
        return DataType.UnknownType;
    }
}
