/* Stand-in for the host platform's in-memory data set engine (kd.bos.algo.dataset): the DataSetBuilder
 * that Algo.createDataSetBuilder returns. */
package kd.bos.algo.dataset;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Keeps copies of the appended values in memory; build() hands them to a new data set and starts an
 * empty list.
 */
public class ListDataSetBuilder implements DataSetBuilder {

	private final String name;
	private final RowMeta rowMeta;
	private List<Object[]> rows = new ArrayList<>();

	public ListDataSetBuilder(String name, RowMeta rowMeta) {
		this.name = name;
		this.rowMeta = rowMeta;
	}

	@Override
	public DataSetBuilder append(Object[] values) {
		rows.add(values.clone());
		return this;
	}

	@Override
	public DataSetBuilder append(Row row) {
		rows.add(row.values().clone());
		return this;
	}

	@Override
	public DataSet build() {
		List<Object[]> built = rows;
		rows = new ArrayList<>();
		return new ValuesDataSet(name, built.iterator(), rowMeta);
	}
}
