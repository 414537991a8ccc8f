package kd.bos.orm.query.optimize;

/**
 * Works out, before the tree is optimized, which database configurations each query reads, so
 * queries on the same database can be merged later.
 */
public class PrepareJoinDB {

	private PrepareJoinDB() {
	}

	/**
	 * Stores the database configurations of every node's query (SingleQuery.setDBConfigSet).
	 */
	public static void prepare(QueryTreeNode root) {
		throw new UnsupportedOperationException("pending: PrepareJoinDB.prepare");
	}
}
