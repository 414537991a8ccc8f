/*
 * Pairs SQL text with its positional parameters, both fixed at construction. The full-text match
 * filter can be set later.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Rendered SQL text with its positional parameters. It may also be given as a QFilter value, which
 * splices it as a sub-SQL.
 */
public class QParameter implements Serializable {

	private static final long serialVersionUID = -6517462913734420963L;

	/**
	 * A shared empty array, so getParameters never returns null.
	 */
	private static final Object[] NO_PARAMETERS = new Object[0];

	private final String sql;

	/**
	 * The caller's varargs array is kept as given, so later changes to it show through
	 * getParameters.
	 */
	private final Object[] parameters;

	/**
	 * The QFilter a full-text match was converted to, kept for sub-queries.
	 */
	private QFilter matchTransferQFilter;

	public QParameter(String sql, Object... parameters) {
		this.sql = sql;
		// An explicit null, as in new QParameter(sql, (Object[]) null), becomes the empty array.
		this.parameters = parameters == null ? NO_PARAMETERS : parameters;
	}

	public String getSql() {
		return sql;
	}

	/**
	 * Never null.
	 */
	public Object[] getParameters() {
		return parameters;
	}

	public QFilter getMatchTransferQFilter() {
		return matchTransferQFilter;
	}

	public void setMatchTransferQFilter(QFilter matchTransferQFilter) {
		this.matchTransferQFilter = matchTransferQFilter;
	}

	@Override
	public String toString() {
		// For sql "a = ?" with parameter 5 this prints "a = ? [5]".
		return sql + " " + Arrays.toString(parameters);
	}
}
