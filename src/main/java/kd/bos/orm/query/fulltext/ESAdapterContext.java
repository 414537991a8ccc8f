/*
 * Reads the property on each call; only "true", in any case, turns it on.
 */
package kd.bos.orm.query.fulltext;

/**
 * Whether quick search queries go to the search engine: the system property
 * "quicksearch.enable" (default false).
 */
public class ESAdapterContext {

	private ESAdapterContext() {
	}

	public static boolean isEsQuery() {
		return Boolean.parseBoolean(System.getProperty("quicksearch.enable", "false"));
	}
}
