/* Stand-in for the host platform's in-memory data set engine (kd.bos.algo): the factory of in-memory
 * data sets. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import kd.bos.algo.dataset.ListDataSetBuilder;
import kd.bos.algo.dataset.ValuesDataSet;

/**
 * Creates data sets over rows given as value arrays. The algo key only names the sets.
 */
public final class Algo {

	private final String algoKey;

	private Algo(String algoKey) {
		this.algoKey = algoKey;
	}

	public static Algo create(String algoKey) {
		return new Algo(algoKey);
	}

	public static AlgoContext newContext() {
		return () -> {
		};
	}

	/**
	 * A set that reads the iterator lazily, one value array per row, in RowMeta column order.
	 */
	public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
		return new ValuesDataSet(algoKey, rows, rowMeta);
	}

	/**
	 * A set over the arrays the collection holds now.
	 */
	public DataSet createDataSet(Collection<Object[]> rows, RowMeta rowMeta) {
		return new ValuesDataSet(algoKey, new ArrayList<>(rows).iterator(), rowMeta);
	}

	public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
		return new ListDataSetBuilder(algoKey, rowMeta);
	}
}
