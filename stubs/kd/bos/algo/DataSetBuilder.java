/* Stand-in for the host platform's in-memory data set engine (kd.bos.algo): collects rows in memory and
 * builds a data set of them. */
package kd.bos.algo;

public interface DataSetBuilder {

	/**
	 * Adds a copy of the values, in the builder's RowMeta order.
	 */
	DataSetBuilder append(Object[] values);

	/**
	 * Adds a copy of the row's values as they are now, by position.
	 */
	DataSetBuilder append(Row row);

	DataSet build();
}
