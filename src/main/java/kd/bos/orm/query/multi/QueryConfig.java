/*
 * Reads each switch from system properties on every call rather than caching it, so a changed
 * property applies to the next query.
 */
package kd.bos.orm.query.multi;

/**
 * Switches of the query execution, read from system properties.
 * <ul>
 * <li>orm.query.onenotequalsone.enable (default true): a query whose WHERE holds the constant
 * 1!=1 is not run.</li>
 * <li>orm.query.parallel.always (default false): every query gets the parallel hint.</li>
 * <li>orm.query.parallel.hint (default "/*+ PARALLEL *&#47;"): the hint text put right after
 * "SELECT ".</li>
 * </ul>
 */
public class QueryConfig {

	private QueryConfig() {
	}

	public static boolean isOneNotEqualsOneEnable() {
		// Boolean.parseBoolean returns true only for "true", in any letter case, so a value such
		// as "yes" switches the check off instead of keeping the default.
		return Boolean.parseBoolean(System.getProperty("orm.query.onenotequalsone.enable", "true"));
	}

	public static boolean isParallelAlwaysEnable() {
		return Boolean.parseBoolean(System.getProperty("orm.query.parallel.always", "false"));
	}

	public static String getParallelHint() {
		return System.getProperty("orm.query.parallel.hint", "/*+ PARALLEL */");
	}
}
