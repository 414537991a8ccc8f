/* Stand-in for the host platform's in-memory data set engine (kd.bos.algo.dataset): the base of every
 * data set, with the engine's operations. */
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.HashJoinDataSet;
import kd.bos.algo.HashTable;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.hashjoin.SmartHashTable;

/**
 * A subclass gives its RowMeta and its row iterator; both are asked for lazily, once, so a
 * constructor may set up what they need after calling super. All reading goes through one cursor
 * ({@link #innerIterator()}), which is also what {@link #iterator()} returns. Operations return new
 * sets that read this one through the same cursor when they are read, and close this one when they
 * are closed. Rows that an operation keeps are copies of the values as they were read.
 */
public abstract class AbstractDataSet implements DataSet {

	private static final Pattern AGGREGATE_ITEM = Pattern
			.compile("(?i)(sum|count)\\s*\\(\\s*([^()]+?)\\s*\\)(?:\\s+(?:as\\s+)?([^\\s]+))?");

	private final String name;
	private final List<DataSet> sources;
	private final List<Listener> listeners = new ArrayList<>(1);
	private RowMeta rowMeta;
	private Cursor cursor;
	private boolean closed;

	/**
	 * @param sources the sets this one reads; they are closed with it (null entries are skipped)
	 */
	protected AbstractDataSet(String name, DataSet... sources) {
		this.name = name;
		this.sources = new ArrayList<>(1);
		if (sources != null) {
			for (DataSet source : sources) {
				if (source != null) {
					this.sources.add(source);
				}
			}
		}
	}

	protected abstract RowMeta createTargetRowMeta();

	protected abstract InnerRowIterator createIterator();

	/**
	 * Releases what the subclass holds; called once, by close(). Nothing by default.
	 */
	protected void realClose() {
	}

	@Override
	public RowMeta getRowMeta() {
		if (rowMeta == null) {
			rowMeta = createTargetRowMeta();
		}
		return rowMeta;
	}

	/**
	 * The cursor of this set, shared by hasNext/next, iterator() and the sets derived from this one.
	 */
	public InnerRowIterator innerIterator() {
		return cursor();
	}

	@Override
	public Iterator<Row> iterator() {
		return cursor();
	}

	@Override
	public boolean hasNext() {
		return cursor().hasNext();
	}

	@Override
	public Row next() {
		return cursor().next();
	}

	@Override
	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	/**
	 * Runs beforeClosed of every listener, closes the cursor, calls realClose, closes the sources,
	 * then runs afterClosed. A second call does nothing.
	 */
	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		for (Listener listener : listeners) {
			listener.beforeClosed();
		}
		if (cursor != null) {
			cursor.close();
		}
		realClose();
		for (DataSet source : sources) {
			source.close();
		}
		for (Listener listener : listeners) {
			listener.afterClosed();
		}
	}

	private Cursor cursor() {
		if (cursor == null) {
			cursor = new Cursor(closed ? null : createIterator());
			if (closed) {
				cursor.close();
			}
		}
		return cursor;
	}

	@Override
	public DataSet select(String exprList) {
		return project(SelectItem.splitList(exprList));
	}

	@Override
	public DataSet select(String[] exprs) {
		List<String> items = new ArrayList<>(exprs.length);
		for (String expr : exprs) {
			items.add(expr.trim());
		}
		return project(items);
	}

	@Override
	public DataSet select(boolean distinct, String[] exprs) {
		DataSet selected = select(exprs);
		return distinct ? selected.distinct() : selected;
	}

	/**
	 * Each item is a column (found by alias or name) with an optional alias. When the expression is
	 * not a column but the alias is, the alias column is taken: callers pass the select text of the
	 * query that made this set, whose columns carry those aliases. "*" gives all columns.
	 */
	private DataSet project(List<String> items) {
		RowMeta meta = getRowMeta();
		List<Field> fields = new ArrayList<>(items.size());
		List<Integer> indexes = new ArrayList<>(items.size());
		for (String text : items) {
			SelectItem item = SelectItem.parse(text);
			if ("*".equals(item.expression) && item.alias == null) {
				for (int i = 0; i < meta.getFieldCount(); i++) {
					fields.add(meta.getField(i));
					indexes.add(i);
				}
				continue;
			}
			int index = meta.getFieldIndex(item.expression, false);
			if (index < 0 && item.alias != null) {
				index = meta.getFieldIndex(item.alias, false);
			}
			if (index < 0) {
				throw new IllegalArgumentException("select item '" + text + "' is not a column of " + meta);
			}
			Field source = meta.getField(index);
			fields.add(new Field(item.alias == null ? item.expression : item.alias, source.getDataType(),
					source.isNullable()));
			indexes.add(index);
		}
		RowMeta selectedMeta = new RowMeta(fields.toArray(new Field[0]));
		return new DerivedDataSet("select", selectedMeta, () -> new Iterator<Row>() {

			private final Iterator<Row> source = cursor();

			@Override
			public boolean hasNext() {
				return source.hasNext();
			}

			@Override
			public Row next() {
				Row row = source.next();
				Object[] values = new Object[indexes.size()];
				for (int i = 0; i < values.length; i++) {
					values[i] = row.get(indexes.get(i));
				}
				return new ArrayRow(selectedMeta, values);
			}
		}, this);
	}

	/**
	 * Items are {@code column [asc|desc]} (direction in any case, blanks around ignored; blank items
	 * are skipped). The sort is stable; null comes first in ascending order.
	 */
	@Override
	public DataSet orderBy(String[] items) {
		RowMeta meta = getRowMeta();
		Comparator<Row> order = (left, right) -> 0;
		for (String item : items) {
			String text = item == null ? "" : item.trim();
			if (text.isEmpty()) {
				continue;
			}
			boolean descending = false;
			int blank = text.lastIndexOf(' ');
			if (blank > 0) {
				String direction = text.substring(blank + 1).toLowerCase(Locale.ENGLISH);
				if ("asc".equals(direction) || "desc".equals(direction)) {
					descending = "desc".equals(direction);
					text = text.substring(0, blank).trim();
				}
			}
			int index = meta.getFieldIndex(text, false);
			if (index < 0) {
				throw new IllegalArgumentException("order by item '" + item + "' is not a column of " + meta);
			}
			Comparator<Row> key = (left, right) -> RowValues.compare(left.get(index), right.get(index));
			order = order.thenComparing(descending ? key.reversed() : key);
		}
		Comparator<Row> rowOrder = order;
		return new DerivedDataSet("orderBy", meta, () -> {
			List<Row> rows = readRest(meta);
			rows.sort(rowOrder);
			return rows.iterator();
		}, this);
	}

	/**
	 * Drops every row whose values all equal those of an earlier row.
	 */
	@Override
	public DataSet distinct() {
		return new DerivedDataSet("distinct", getRowMeta(), () -> new ReadAhead() {

			private final Iterator<Row> source = cursor();
			private final Set<List<Object>> seen = new HashSet<>();

			@Override
			Row read() {
				while (source.hasNext()) {
					Row row = source.next();
					if (seen.add(Arrays.asList(row.values()))) {
						return row;
					}
				}
				return null;
			}
		}, this);
	}

	@Override
	public DataSet union(DataSet other) {
		RowMeta meta = getRowMeta();
		return new DerivedDataSet("union", meta, () -> new Iterator<Row>() {

			private final Iterator<Row> first = cursor();
			private final Iterator<Row> second = other.iterator();

			@Override
			public boolean hasNext() {
				return first.hasNext() || second.hasNext();
			}

			@Override
			public Row next() {
				return first.hasNext() ? first.next() : ArrayRow.snapshot(meta, second.next());
			}
		}, this, other);
	}

	@Override
	public DataSet top(int n) {
		return range(0, n);
	}

	/**
	 * A negative length means all the remaining rows.
	 */
	@Override
	public DataSet range(int from, int length) {
		return new DerivedDataSet("range", getRowMeta(), () -> new Iterator<Row>() {

			private final Iterator<Row> source = cursor();
			private int skipped;
			private int taken;

			@Override
			public boolean hasNext() {
				while (skipped < from && source.hasNext()) {
					source.next();
					skipped++;
				}
				return (length < 0 || taken < length) && source.hasNext();
			}

			@Override
			public Row next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				taken++;
				return source.next();
			}
		}, this);
	}

	/**
	 * Reads the remaining rows into memory; this set then replays them, and the copy reads them on
	 * its own. Closing the copy leaves this set open.
	 */
	@Override
	public DataSet copy() {
		RowMeta meta = getRowMeta();
		List<Row> rows = readRest(meta);
		cursor().replay(rows);
		return new DerivedDataSet("copy", meta, rows::iterator);
	}

	/**
	 * Supports {@code select f(column) [as] alias, ...} with f = sum (a BigDecimal, null when every
	 * value is null) or count (an Integer, the number of non-null values), over all the remaining
	 * rows. The result has one row.
	 */
	@Override
	public DataSet executeSql(String sql) {
		RowMeta meta = getRowMeta();
		String text = sql.trim();
		if (!text.toLowerCase(Locale.ENGLISH).startsWith("select ")) {
			throw new IllegalArgumentException("unsupported sql: " + sql);
		}
		List<String> items = SelectItem.splitList(text.substring("select ".length()));
		boolean[] sums = new boolean[items.size()];
		int[] indexes = new int[items.size()];
		Field[] fields = new Field[items.size()];
		for (int i = 0; i < fields.length; i++) {
			Matcher matcher = AGGREGATE_ITEM.matcher(items.get(i));
			if (!matcher.matches()) {
				throw new IllegalArgumentException("unsupported sql item: " + items.get(i));
			}
			sums[i] = "sum".equalsIgnoreCase(matcher.group(1));
			indexes[i] = meta.getFieldIndex(matcher.group(2));
			String alias = matcher.group(3) == null ? items.get(i) : matcher.group(3);
			fields[i] = new Field(alias, sums[i] ? DataType.BigDecimalType : DataType.IntegerType);
		}
		RowMeta resultMeta = new RowMeta(fields);
		return new DerivedDataSet("executeSql", resultMeta, () -> {
			Object[] result = new Object[fields.length];
			for (int i = 0; i < result.length; i++) {
				result[i] = sums[i] ? null : (Object) 0;
			}
			Iterator<Row> source = cursor();
			while (source.hasNext()) {
				Row row = source.next();
				for (int i = 0; i < result.length; i++) {
					Object value = row.get(indexes[i]);
					if (value == null) {
						continue;
					}
					if (sums[i]) {
						BigDecimal number = new BigDecimal(value.toString());
						result[i] = result[i] == null ? number : ((BigDecimal) result[i]).add(number);
					} else {
						result[i] = (Integer) result[i] + 1;
					}
				}
			}
			return Collections.<Row>singletonList(new ArrayRow(resultMeta, result)).iterator();
		}, this);
	}

	/**
	 * Reads all the remaining rows, keeping every row of a key.
	 */
	@Override
	public HashTable toHashTable(String keyField) {
		return new SmartHashTable(this, getRowMeta().getFieldIndex(keyField), 1);
	}

	@Override
	public HashJoinDataSet hashJoin(HashTable table, String leftKey, String[] rightFields, boolean leftOuter) {
		return new HashJoinBuilder(this).addHashTable(table, leftKey, rightFields, leftOuter);
	}

	@Override
	public JoinDataSet join(DataSet right, JoinType type) {
		return new JoinBuilder(this, right, type);
	}

	/**
	 * Copies of the rows not read yet, under the given RowMeta.
	 */
	List<Row> readRest(RowMeta meta) {
		List<Row> rows = new ArrayList<>();
		Iterator<Row> source = cursor();
		while (source.hasNext()) {
			rows.add(ArrayRow.snapshot(meta, source.next()));
		}
		return rows;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * The one cursor of a set. copy() can make it replay buffered rows instead of the subclass's
	 * iterator, which is still the one closed at the end.
	 */
	private static final class Cursor extends InnerRowIterator {

		private final InnerRowIterator source;
		private Iterator<Row> reader;
		private boolean closed;

		Cursor(InnerRowIterator source) {
			this.source = source;
			this.reader = source == null ? Collections.<Row>emptyIterator() : source;
		}

		void replay(List<Row> rows) {
			reader = rows.iterator();
		}

		@Override
		protected boolean _hasNext() {
			return !closed && reader.hasNext();
		}

		@Override
		protected Row _next() {
			return _hasNext() ? reader.next() : null;
		}

		@Override
		public void close() {
			if (!closed) {
				closed = true;
				if (source != null) {
					source.close();
				}
			}
		}
	}

	/**
	 * An iterator that finds its next row ahead of time; read() gives null at the end.
	 */
	abstract static class ReadAhead implements Iterator<Row> {

		private Row pending;

		abstract Row read();

		@Override
		public boolean hasNext() {
			if (pending == null) {
				pending = read();
			}
			return pending != null;
		}

		@Override
		public Row next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			Row row = pending;
			pending = null;
			return row;
		}
	}
}
