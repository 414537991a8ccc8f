/* Stand-in for the host platform's in-memory data set engine (kd.bos.algo): a column description. */
package kd.bos.algo;

/**
 * A column of a {@link RowMeta}: name, alias (the name unless given), type and nullability
 * (nullable unless given). Equality is identity.
 */
public class Field {

	private final String name;
	private final String alias;
	private final DataType dataType;
	private final boolean nullable;

	public Field(String name, DataType dataType) {
		this(name, name, dataType, true);
	}

	public Field(String name, DataType dataType, boolean nullable) {
		this(name, name, dataType, nullable);
	}

	public Field(String name, String alias, DataType dataType, boolean nullable) {
		this.name = name;
		this.alias = alias == null ? name : alias;
		this.dataType = dataType;
		this.nullable = nullable;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public DataType getDataType() {
		return dataType;
	}

	public boolean isNullable() {
		return nullable;
	}

	@Override
	public String toString() {
		return name.equals(alias) ? alias + ":" + dataType : name + " " + alias + ":" + dataType;
	}
}
