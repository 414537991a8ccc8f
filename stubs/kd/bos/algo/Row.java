/* Stand-in for the host platform's in-memory data set engine (kd.bos.algo): one row of a data set. */
package kd.bos.algo;

/**
 * A row read from a {@link DataSet}. Lookup by name ignores case, tries aliases before names, and
 * throws for an unknown name.
 */
public interface Row {

	Object get(int index);

	Object get(String name);

	/**
	 * String.valueOf of the value, or null for null.
	 */
	String getString(String name);

	/**
	 * The int value of a numeric value, or null for null.
	 */
	Integer getInteger(int index);

	int size();

	/**
	 * A new array with the row's values.
	 */
	Object[] values();
}
