/* Stand-in for the host platform's in-memory data set engine (kd.bos.algo): the builder of an equi-join
 * of two data sets. */
package kd.bos.algo;

/**
 * Built by {@link DataSet#join(DataSet, JoinType)}. Rows match when the values of every on() pair are
 * equal (numbers and numeric strings compare by value, and two nulls are equal). Several matches give
 * several rows. The result has the selected left columns, then the selected right columns (all
 * columns of a side when select() is not called), and closing it closes both sides.
 */
public interface JoinDataSet {

	JoinDataSet on(String leftField, String rightField);

	JoinDataSet select(String[] leftFields, String[] rightFields);

	DataSet finish();
}
