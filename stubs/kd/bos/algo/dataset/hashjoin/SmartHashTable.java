/* Stand-in for the host platform's in-memory data set engine (kd.bos.algo.dataset.hashjoin): the hash
 * table of a hash join. */
package kd.bos.algo.dataset.hashjoin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.HashTable;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowValues;

/**
 * Reads the remaining rows of a data set at once and indexes copies of their values by one column,
 * keeping every row of a key. Keys are matched in the form {@link RowValues#joinKey(Object)} gives;
 * rows with a null key are never found. The data set stays open: the join result closes it.
 */
public class SmartHashTable implements HashTable {

	private final DataSet dataSet;
	private final RowMeta rowMeta;
	private final Map<Object, List<Object[]>> rows = new HashMap<>();

	/**
	 * @param mode ignored; every row of a key is kept anyway
	 */
	public SmartHashTable(DataSet dataSet, int keyIndex, int mode) {
		this.dataSet = dataSet;
		this.rowMeta = dataSet.getRowMeta();
		Iterator<Row> iterator = dataSet.iterator();
		while (iterator.hasNext()) {
			Object[] values = iterator.next().values().clone();
			Object key = RowValues.joinKey(values[keyIndex]);
			if (key != null) {
				rows.computeIfAbsent(key, k -> new ArrayList<>(1)).add(values);
			}
		}
	}

	/**
	 * The value arrays of the rows whose key matches; empty for null.
	 */
	public List<Object[]> find(Object key) {
		Object normalized = RowValues.joinKey(key);
		if (normalized == null) {
			return Collections.emptyList();
		}
		List<Object[]> found = rows.get(normalized);
		return found == null ? Collections.emptyList() : found;
	}

	public RowMeta getRowMeta() {
		return rowMeta;
	}

	/**
	 * The data set the table was read from.
	 */
	public DataSet getDataSet() {
		return dataSet;
	}
}
