/* Stand-in for the host platform's in-memory data set engine (kd.bos.algo): a data set kept in memory
 * and read by pages. The project only receives one; it never creates one. */
package kd.bos.algo;

import java.util.Iterator;

public interface CachedDataSet {

	/**
	 * The rows from position begin, at most length of them.
	 */
	Iterator<Row> iterator(int begin, int length);

	RowMeta getRowMeta();

	void close();
}
