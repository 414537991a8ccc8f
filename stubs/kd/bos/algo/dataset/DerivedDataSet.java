/* Stand-in for the host platform's in-memory data set engine (kd.bos.algo.dataset): the data set that
 * the operations of AbstractDataSet return. */
package kd.bos.algo.dataset;

import java.util.Iterator;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * A set whose rows come from a supplier, asked once, when the first row is wanted (so a sort reads
 * its source only then). Closing it closes the sets it was derived from. (Public for
 * kd.bos.db.PeekingDataSet.)
 */
public final class DerivedDataSet extends AbstractDataSet {

	private final RowMeta rowMeta;
	private final Supplier<Iterator<Row>> rows;

	public DerivedDataSet(String name, RowMeta rowMeta, Supplier<Iterator<Row>> rows, DataSet... sources) {
		super(name, sources);
		this.rowMeta = rowMeta;
		this.rows = rows;
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		return rowMeta;
	}

	@Override
	protected InnerRowIterator createIterator() {
		return new InnerRowIterator() {

			private Iterator<Row> iterator;

			@Override
			protected boolean _hasNext() {
				if (iterator == null) {
					iterator = rows.get();
				}
				return iterator.hasNext();
			}

			@Override
			protected Row _next() {
				return _hasNext() ? iterator.next() : null;
			}
		};
	}
}
