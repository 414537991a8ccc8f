/* Stand-in for the host platform's in-memory data set engine (kd.bos.algo): a one-pass stream of rows
 * with relational operations. Every implementation extends kd.bos.algo.dataset.AbstractDataSet. */
package kd.bos.algo;

/**
 * A one-pass stream of rows. {@link #iterator()}, {@link #hasNext()}/{@link #next()} and for-each all
 * move the same cursor. Operations such as select or orderBy return a new data set that reads this
 * one; closing the new set closes this one too. Closing is idempotent.
 */
public interface DataSet extends Iterable<Row>, AutoCloseable {

	RowMeta getRowMeta();

	boolean hasNext();

	Row next();

	/**
	 * Closes this set and the sets it reads. Listeners run beforeClosed first and afterClosed last,
	 * once.
	 */
	@Override
	void close();

	void addListener(Listener listener);

	/**
	 * A comma-separated list of {@code column [[as] alias]} items; {@code *} stands for all
	 * columns.
	 */
	DataSet select(String exprList);

	DataSet select(String[] exprs);

	DataSet select(boolean distinct, String[] exprs);

	/**
	 * Stable sort; each item is {@code column [asc|desc]}.
	 */
	DataSet orderBy(String[] items);

	DataSet distinct();

	/**
	 * UNION ALL by position, under this set's RowMeta.
	 */
	DataSet union(DataSet other);

	/**
	 * The first n rows; a negative n means all.
	 */
	DataSet top(int n);

	/**
	 * Skips from rows, then gives at most length rows.
	 */
	DataSet range(int from, int length);

	/**
	 * An independent set over the rows not read yet. This set stays readable from where it is.
	 */
	DataSet copy();

	/**
	 * A one-row aggregate without FROM, for example {@code select sum(a) as a,count(b) as b}.
	 */
	DataSet executeSql(String sql);

	HashTable toHashTable(String keyField);

	HashJoinDataSet hashJoin(HashTable table, String leftKey, String[] rightFields, boolean leftOuter);

	JoinDataSet join(DataSet right, JoinType type);

	/**
	 * Close callbacks; override either method.
	 */
	interface Listener {

		default void beforeClosed() {
		}

		default void afterClosed() {
		}
	}
}
