package kd.bos.orm.query.optimize;

/**
 * Marks the place where the joining of queries in the same database is to be hooked in. Nothing
 * is done there yet.
 */
public class JoinDBTodo {

	private JoinDBTodo() {
	}

	public static void test() {
		// marker only
	}
}
