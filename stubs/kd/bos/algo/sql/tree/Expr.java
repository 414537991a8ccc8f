/* Stand-in for the host platform's in-memory data set engine (kd.bos.algo.sql.tree): a parsed
 * expression, of which callers only read the type. */
package kd.bos.algo.sql.tree;

import kd.bos.algo.DataType;

public abstract class Expr {

	/**
	 * The type of the expression's value; may be null when it cannot be told.
	 */
	public abstract DataType getDataType();
}
