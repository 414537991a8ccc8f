/*
 * Adapts a row iterator to one that yields each row's values as a fresh Object array, in column
 * order.
 */
package kd.bos.orm.query.multi;

import java.util.Iterator;

import kd.bos.algo.Row;

/**
 * The rows not yet read from a data set, as value arrays.
 */
public class LeftDataSetIterator implements Iterator<Object[]> {

	private final Iterator<Row> rows;

	public LeftDataSetIterator(Iterator<Row> rows) {
		this.rows = rows;
	}

	@Override
	public boolean hasNext() {
		return rows.hasNext();
	}

	@Override
	public Object[] next() {
		// Each call copies the values into a new array, so returned arrays are not shared; past
		// the end it fails just as the row iterator does.
		Row row = rows.next();
		int n = row.size();
		Object[] values = new Object[n];
		for (int i = 0; i < n; i++) {
			values[i] = row.get(i);
		}
		return values;
	}
}
