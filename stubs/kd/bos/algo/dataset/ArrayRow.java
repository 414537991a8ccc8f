/* Stand-in for the host platform's in-memory data set engine (kd.bos.algo.dataset): a row held as a
 * value array. */
package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * An unchangeable row over its own value array: it stays valid after the data set it came from
 * moves on.
 */
public class ArrayRow extends AbstractRow {

	private final RowMeta rowMeta;
	private final Object[] values;

	/**
	 * The row keeps the array itself; the caller must not change it afterwards.
	 */
	public ArrayRow(RowMeta rowMeta, Object[] values) {
		this.rowMeta = rowMeta;
		this.values = values;
	}

	/**
	 * A copy of the row's values as they are now, under the given RowMeta.
	 */
	static ArrayRow snapshot(RowMeta rowMeta, Row row) {
		return new ArrayRow(rowMeta, row.values().clone());
	}

	@Override
	public Object[] values() {
		return values.clone();
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}

	@Override
	public int size() {
		return values.length;
	}

	@Override
	public Object get(int index) {
		return values[index];
	}
}
