/* Stand-in for the host platform's in-memory data set engine (kd.bos.algo.dataset): the HashJoinDataSet
 * that DataSet.hashJoin returns. */
package kd.bos.algo.dataset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.HashJoinDataSet;
import kd.bos.algo.HashTable;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.hashjoin.SmartHashTable;

/**
 * Collects the tables and the left columns, then streams the left set through the tables.
 */
final class HashJoinBuilder implements HashJoinDataSet {

	private final AbstractDataSet left;
	private final List<Probe> probes = new ArrayList<>(2);
	private int[] leftIndexes;

	HashJoinBuilder(AbstractDataSet left) {
		this.left = left;
	}

	@Override
	public HashJoinDataSet addHashTable(HashTable table, String leftKey, String[] rightFields, boolean leftOuter) {
		SmartHashTable hashTable = (SmartHashTable) table;
		RowMeta tableMeta = hashTable.getRowMeta();
		int[] rightIndexes = new int[rightFields.length];
		for (int i = 0; i < rightFields.length; i++) {
			rightIndexes[i] = tableMeta.getFieldIndex(rightFields[i]);
		}
		probes.add(new Probe(hashTable, left.getRowMeta().getFieldIndex(leftKey), rightIndexes, leftOuter));
		return this;
	}

	@Override
	public HashJoinDataSet selectLeftFields(String[] leftFields) {
		leftIndexes = new int[leftFields.length];
		for (int i = 0; i < leftFields.length; i++) {
			leftIndexes[i] = left.getRowMeta().getFieldIndex(leftFields[i]);
		}
		return this;
	}

	@Override
	public DataSet finish() {
		RowMeta leftMeta = left.getRowMeta();
		int[] selected = leftIndexes;
		if (selected == null) {
			selected = new int[leftMeta.getFieldCount()];
			for (int i = 0; i < selected.length; i++) {
				selected[i] = i;
			}
		}
		List<Field> fields = new ArrayList<>();
		for (int index : selected) {
			fields.add(leftMeta.getField(index));
		}
		List<DataSet> sources = new ArrayList<>();
		sources.add(left);
		for (Probe probe : probes) {
			for (int index : probe.rightIndexes) {
				fields.add(probe.table.getRowMeta().getField(index));
			}
			sources.add(probe.table.getDataSet());
		}
		RowMeta joinedMeta = new RowMeta(fields.toArray(new Field[0]));
		int[] leftColumns = selected;
		List<Probe> joinedProbes = new ArrayList<>(probes);
		return new DerivedDataSet("hashJoin", joinedMeta, () -> new AbstractDataSet.ReadAhead() {

			private final Iterator<Row> source = left.iterator();
			private Iterator<Object[]> pending = Collections.emptyIterator();

			@Override
			Row read() {
				while (!pending.hasNext() && source.hasNext()) {
					pending = join(source.next()).iterator();
				}
				return pending.hasNext() ? new ArrayRow(joinedMeta, pending.next()) : null;
			}

			/** Every combination of the row's matches in the tables. */
			private List<Object[]> join(Row row) {
				List<Object[]> joined = new ArrayList<>(1);
				Object[] start = new Object[joinedMeta.getFieldCount()];
				for (int i = 0; i < leftColumns.length; i++) {
					start[i] = row.get(leftColumns[i]);
				}
				joined.add(start);
				int offset = leftColumns.length;
				for (Probe probe : joinedProbes) {
					List<Object[]> matches = probe.table.find(row.get(probe.leftKeyIndex));
					if (matches.isEmpty()) {
						if (!probe.leftOuter) {
							return Collections.emptyList();
						}
					} else {
						List<Object[]> extended = new ArrayList<>(joined.size() * matches.size());
						for (Object[] partial : joined) {
							for (Object[] match : matches) {
								Object[] values = partial.clone();
								for (int i = 0; i < probe.rightIndexes.length; i++) {
									values[offset + i] = match[probe.rightIndexes[i]];
								}
								extended.add(values);
							}
						}
						joined = extended;
					}
					offset += probe.rightIndexes.length;
				}
				return joined;
			}
		}, sources.toArray(new DataSet[0]));
	}

	private static final class Probe {

		final SmartHashTable table;
		final int leftKeyIndex;
		final int[] rightIndexes;
		final boolean leftOuter;

		Probe(SmartHashTable table, int leftKeyIndex, int[] rightIndexes, boolean leftOuter) {
			this.table = table;
			this.leftKeyIndex = leftKeyIndex;
			this.rightIndexes = rightIndexes;
			this.leftOuter = leftOuter;
		}
	}
}
