/* Stand-in for the host platform's in-memory data set engine (kd.bos.algo): the ordered column list of
 * a data set. */
package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An ordered, unchangeable list of fields. Lookup by name ignores case and tries the aliases first,
 * then the names; when two fields share a key, the first one wins.
 */
public class RowMeta {

	private final Field[] fields;
	private final Map<String, Integer> aliasIndex;
	private final Map<String, Integer> nameIndex;

	public RowMeta(Field[] fields) {
		this.fields = fields.clone();
		this.aliasIndex = new HashMap<>(fields.length * 2);
		this.nameIndex = new HashMap<>(fields.length * 2);
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getAlias() != null) {
				aliasIndex.putIfAbsent(fields[i].getAlias().toLowerCase(Locale.ENGLISH), i);
			}
			if (fields[i].getName() != null) {
				nameIndex.putIfAbsent(fields[i].getName().toLowerCase(Locale.ENGLISH), i);
			}
		}
	}

	public Field[] getFields() {
		return fields.clone();
	}

	public Field getField(int index) {
		return fields[index];
	}

	/**
	 * @throws IllegalArgumentException when no field has this alias or name
	 */
	public Field getField(String name) {
		return getField(name, true);
	}

	/**
	 * Returns null for a missing field when throwIfMissing is false.
	 */
	public Field getField(String name, boolean throwIfMissing) {
		int index = getFieldIndex(name, throwIfMissing);
		return index < 0 ? null : fields[index];
	}

	public int getFieldCount() {
		return fields.length;
	}

	/**
	 * The aliases, in column order.
	 */
	public String[] getFieldNames() {
		String[] names = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			names[i] = fields[i].getAlias();
		}
		return names;
	}

	/**
	 * The alias of the field at this position.
	 */
	public String getFieldName(int index) {
		return fields[index].getAlias();
	}

	/**
	 * @throws IllegalArgumentException when no field has this alias or name
	 */
	public int getFieldIndex(String name) {
		return getFieldIndex(name, true);
	}

	/**
	 * Returns -1 for a missing field when throwIfMissing is false.
	 */
	public int getFieldIndex(String name, boolean throwIfMissing) {
		Integer index = null;
		if (name != null) {
			String key = name.toLowerCase(Locale.ENGLISH);
			index = aliasIndex.get(key);
			if (index == null) {
				index = nameIndex.get(key);
			}
		}
		if (index != null) {
			return index;
		}
		if (throwIfMissing) {
			throw new IllegalArgumentException("Field " + name + " not found in " + this);
		}
		return -1;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder("RowMeta[");
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) {
				text.append(", ");
			}
			text.append(fields[i]);
		}
		return text.append(']').toString();
	}
}
