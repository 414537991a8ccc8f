/* Stand-in for the host platform's in-memory data set engine (kd.bos.algo): the column data types.
 * Each type is one shared instance, so callers compare them with ==. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * The type of a data set column. The constants are the only instances, so types are compared with
 * ==. {@link #getJavaType()} gives the Java class of the column's values (Object for the unknown
 * and the null type).
 */
public class DataType {

	public static final DataType UnknownType = new DataType("Unknown", Object.class);
	public static final DataType NullType = new DataType("Null", Object.class);
	public static final DataType StringType = new DataType("String", String.class);
	public static final DataType IntegerType = new DataType("Integer", Integer.class);
	public static final DataType LongType = new DataType("Long", Long.class);
	public static final DataType BigDecimalType = new DataType("BigDecimal", BigDecimal.class);
	public static final DataType BooleanType = new DataType("Boolean", Boolean.class);
	/** The one instance of the subclass of the same simple name, hence the qualified name. */
	public static final DataType DateType = new kd.bos.algo.datatype.DateType();
	public static final DataType TimestampType = new DataType("Timestamp", Timestamp.class);
	public static final DataType DoubleType = new DataType("Double", Double.class);

	private final String name;
	private final Class<?> javaType;

	protected DataType(String name, Class<?> javaType) {
		this.name = name;
		this.javaType = javaType;
	}

	public Class<?> getJavaType() {
		return javaType;
	}

	@Override
	public String toString() {
		return name;
	}
}
