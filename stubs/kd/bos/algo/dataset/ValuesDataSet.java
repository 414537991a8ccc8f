/* Stand-in for the host platform's in-memory data set engine (kd.bos.algo.dataset): a data set over
 * value arrays, as Algo.createDataSet and DataSetBuilder.build make it. */
package kd.bos.algo.dataset;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Reads the arrays lazily; each array is copied into its row as it is read. An iterator that returns
 * null ends the set.
 */
public class ValuesDataSet extends AbstractDataSet {

	private final Iterator<Object[]> values;
	private final RowMeta rowMeta;

	public ValuesDataSet(String name, Iterator<Object[]> values, RowMeta rowMeta) {
		super(name);
		this.values = values;
		this.rowMeta = rowMeta;
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		return rowMeta;
	}

	@Override
	protected InnerRowIterator createIterator() {
		return new InnerRowIterator() {

			@Override
			protected boolean _hasNext() {
				return values.hasNext();
			}

			@Override
			protected Row _next() {
				if (!values.hasNext()) {
					return null;
				}
				Object[] rowValues = values.next();
				return rowValues == null ? null : new ArrayRow(rowMeta, rowValues.clone());
			}
		};
	}
}
