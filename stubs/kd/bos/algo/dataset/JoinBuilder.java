/* Stand-in for the host platform's in-memory data set engine (kd.bos.algo.dataset): the JoinDataSet that
 * DataSet.join returns. */
package kd.bos.algo.dataset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * An equi-join: the right set is read into memory by key when the result is first read, then the left
 * set is streamed through it. Key values are compared in the form {@link RowValues#joinKey(Object)}
 * gives, and two nulls match, because the join merges aggregate rows by their group values and a null
 * group is a group too.
 */
final class JoinBuilder implements JoinDataSet {

	private final AbstractDataSet left;
	private final DataSet right;
	private final JoinType type;
	private final List<String[]> keys = new ArrayList<>(2);
	private String[] leftFields;
	private String[] rightFields;

	JoinBuilder(AbstractDataSet left, DataSet right, JoinType type) {
		this.left = left;
		this.right = right;
		this.type = type;
	}

	@Override
	public JoinDataSet on(String leftField, String rightField) {
		keys.add(new String[] { leftField, rightField });
		return this;
	}

	@Override
	public JoinDataSet select(String[] leftFields, String[] rightFields) {
		this.leftFields = leftFields;
		this.rightFields = rightFields;
		return this;
	}

	@Override
	public DataSet finish() {
		RowMeta leftMeta = left.getRowMeta();
		RowMeta rightMeta = right.getRowMeta();
		int[] leftKeys = new int[keys.size()];
		int[] rightKeys = new int[keys.size()];
		for (int i = 0; i < leftKeys.length; i++) {
			leftKeys[i] = leftMeta.getFieldIndex(keys.get(i)[0]);
			rightKeys[i] = rightMeta.getFieldIndex(keys.get(i)[1]);
		}
		int[] leftColumns = indexes(leftMeta, leftFields);
		int[] rightColumns = indexes(rightMeta, rightFields);
		Field[] fields = new Field[leftColumns.length + rightColumns.length];
		for (int i = 0; i < leftColumns.length; i++) {
			fields[i] = leftMeta.getField(leftColumns[i]);
		}
		for (int i = 0; i < rightColumns.length; i++) {
			fields[leftColumns.length + i] = rightMeta.getField(rightColumns[i]);
		}
		RowMeta joinedMeta = new RowMeta(fields);
		boolean keepUnmatched = type == JoinType.LEFT;
		return new DerivedDataSet("join", joinedMeta, () -> new AbstractDataSet.ReadAhead() {

			private final Iterator<Row> source = left.iterator();
			private Map<List<Object>, List<Object[]>> rightRows;
			private Iterator<Object[]> pending = Collections.emptyIterator();

			@Override
			Row read() {
				if (rightRows == null) {
					rightRows = new HashMap<>();
					Iterator<Row> rightSource = right.iterator();
					while (rightSource.hasNext()) {
						Object[] values = rightSource.next().values().clone();
						rightRows.computeIfAbsent(key(values, rightKeys), k -> new ArrayList<>(1)).add(values);
					}
				}
				while (!pending.hasNext() && source.hasNext()) {
					pending = join(source.next().values()).iterator();
				}
				return pending.hasNext() ? new ArrayRow(joinedMeta, pending.next()) : null;
			}

			private List<Object[]> join(Object[] leftValues) {
				List<Object[]> matches = rightRows.get(key(leftValues, leftKeys));
				if (matches == null) {
					if (!keepUnmatched) {
						return Collections.emptyList();
					}
					matches = Collections.singletonList(new Object[rightMeta.getFieldCount()]);
				}
				List<Object[]> joined = new ArrayList<>(matches.size());
				for (Object[] rightValues : matches) {
					Object[] values = new Object[fields.length];
					for (int i = 0; i < leftColumns.length; i++) {
						values[i] = leftValues[leftColumns[i]];
					}
					for (int i = 0; i < rightColumns.length; i++) {
						values[leftColumns.length + i] = rightValues[rightColumns[i]];
					}
					joined.add(values);
				}
				return joined;
			}
		}, left, right);
	}

	private static List<Object> key(Object[] values, int[] keyIndexes) {
		List<Object> key = new ArrayList<>(keyIndexes.length);
		for (int index : keyIndexes) {
			key.add(RowValues.joinKey(values[index]));
		}
		return key;
	}

	/** The positions of the named columns, or of all columns when no names are given. */
	private static int[] indexes(RowMeta meta, String[] names) {
		if (names == null) {
			int[] all = new int[meta.getFieldCount()];
			for (int i = 0; i < all.length; i++) {
				all[i] = i;
			}
			return all;
		}
		int[] indexes = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			indexes[i] = meta.getFieldIndex(names[i]);
		}
		return indexes;
	}
}
