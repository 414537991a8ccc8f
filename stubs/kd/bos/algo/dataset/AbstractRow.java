/* Stand-in for the host platform's in-memory data set engine (kd.bos.algo.dataset): the base of rows
 * that know their RowMeta. */
package kd.bos.algo.dataset;

import java.util.Arrays;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Lookups by name go through {@code getRowMeta().getFieldIndex(name)} and {@link #get(int)}, so a
 * subclass only supplies the positional access. An unknown name throws.
 */
public abstract class AbstractRow implements Row {

	public AbstractRow() {
	}

	@Override
	public abstract Object[] values();

	public abstract RowMeta getRowMeta();

	@Override
	public abstract int size();

	@Override
	public abstract Object get(int index);

	@Override
	public Object get(String name) {
		return get(getRowMeta().getFieldIndex(name));
	}

	@Override
	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : String.valueOf(value);
	}

	/**
	 * @throws ClassCastException when the value is neither null nor a number
	 */
	@Override
	public Integer getInteger(int index) {
		Object value = get(index);
		if (value == null) {
			return null;
		}
		return ((Number) value).intValue();
	}

	@Override
	public String toString() {
		return Arrays.toString(values());
	}
}
