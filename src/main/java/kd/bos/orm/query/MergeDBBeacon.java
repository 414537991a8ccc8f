/*
 * A static no-op marker; calling it has no effect, and the private constructor blocks instances.
 */
package kd.bos.orm.query;

/**
 * Marks the place where a query that handles all its filters, orders and group-bys in one
 * statement is built. It only marks the spot: nothing is recorded.
 */
public class MergeDBBeacon {

	private MergeDBBeacon() {
	}

	public static void markAboutHandleAllFilterAndOrderAndGroupBy() {
		// marker only
	}
}
