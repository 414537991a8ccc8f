/*
 * Holds only a no-op static method; calling test changes nothing.
 */
package kd.bos.orm.query.optimize;

/**
 * Marks the place where queries in the same database could be joined. It only marks the spot:
 * nothing is done there.
 */
public class JoinDBTodo {

	private JoinDBTodo() {
	}

	public static void test() {
		// marker only
	}
}
