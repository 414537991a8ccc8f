/* Stand-in for the host platform's in-memory data set engine (kd.bos.algo): builds a RowMeta from
 * parallel name and type arrays. */
package kd.bos.algo;

public class RowMetaFactory {

	private RowMetaFactory() {
	}

	/**
	 * One nullable field per name, typed by the type at the same position.
	 */
	public static RowMeta createRowMeta(String[] names, DataType[] types) {
		Field[] fields = new Field[names.length];
		for (int i = 0; i < names.length; i++) {
			fields[i] = new Field(names[i], types[i]);
		}
		return new RowMeta(fields);
	}
}
