/* Stand-in for the host platform's in-memory data set engine (kd.bos.algo.sql.tree): a constant of an
 * expression. */
package kd.bos.algo.sql.tree;

import kd.bos.algo.DataType;

public class Literal extends Expr {

	private final Object value;
	private final DataType dataType;

	public Literal(Object value, DataType dataType) {
		this.value = value;
		this.dataType = dataType;
	}

	@Override
	public DataType getDataType() {
		return dataType;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
