/* Stand-in for the host platform's in-memory data set engine (kd.bos.algo): the builder of a join of a
 * data set with one or more hash tables. */
package kd.bos.algo;

/**
 * Built by {@link DataSet#hashJoin(HashTable, String, String[], boolean)}. Every left row looks up its
 * leftKey value in each table (numbers and numeric strings compare by value; null matches nothing).
 * A table without a match keeps the row with null right columns when leftOuter is true, and drops it
 * otherwise; several matches give several rows. The result has the selected left columns (all when
 * selectLeftFields is not called), then each table's right fields in the order the tables were added.
 * Closing it closes the left set and the sets the tables were built from.
 */
public interface HashJoinDataSet {

	HashJoinDataSet addHashTable(HashTable table, String leftKey, String[] rightFields, boolean leftOuter);

	HashJoinDataSet selectLeftFields(String[] leftFields);

	DataSet finish();
}
