/* Stand-in for the host platform's in-memory data set engine (kd.bos.algo.dataset): the template of the
 * row iterator behind a data set. */
package kd.bos.algo.dataset;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kd.bos.algo.Row;

/**
 * Subclasses give _hasNext, which may be called any number of times before a row is taken, and
 * _next, which returns null when no row is left.
 */
public abstract class InnerRowIterator implements Iterator<Row> {

	public InnerRowIterator() {
	}

	protected abstract boolean _hasNext();

	protected abstract Row _next();

	@Override
	public boolean hasNext() {
		return _hasNext();
	}

	/**
	 * @throws NoSuchElementException when _next gives no row
	 */
	@Override
	public Row next() {
		Row row = _next();
		if (row == null) {
			throw new NoSuchElementException();
		}
		return row;
	}

	/**
	 * Releases what the iterator holds; nothing by default.
	 */
	public void close() {
	}
}
