/* Stand-in for the host platform's in-memory data set engine (kd.bos.algo.datatype): the date column
 * type, whose one instance is DataType.DateType (the DataType constants are reachable through it too). */
package kd.bos.algo.datatype;

import java.util.Date;

import kd.bos.algo.DataType;

/**
 * The date column type. Only {@link DataType#DateType} should create it, so that type comparisons
 * with == keep working.
 */
public class DateType extends DataType {

	public DateType() {
		super("Date", Date.class);
	}
}
