/*
 * Holds one query's SQL, its parameters and the parent foreign key alias. All three are final, and
 * only toString reads parentFK.
 */
package kd.bos.orm.query;

import java.util.Arrays;

import kd.bos.db.DBRoute;

/**
 * The SQL of one single query with its parameters and the foreign key alias that links it to its
 * parent query.
 */
public class SqlRequest {

	private final String sql;
	private final Object[] params;
	private final String parentFK;

	public SqlRequest(String sql, Object[] params, DBRoute dbRoute, String parentFK) {
		this.sql = sql;
		this.params = params;
		this.parentFK = parentFK;
	}

	public String getSql() {
		return sql;
	}

	public Object[] getParams() {
		return params;
	}

	@Override
	public String toString() {
		// The extra 64 characters leave room for the params and parentFK lines. A null sql is
		// appended as the text "null".
		StringBuilder sb = new StringBuilder(sql == null ? 16 : sql.length() + 64);
		sb.append(sql);
		// The params line is skipped for null or empty params, and lines are separated by CRLF.
		if (params != null && params.length > 0) {
			sb.append("\r\nparams: ").append(Arrays.toString(params));
		}
		if (parentFK != null) {
			sb.append("\r\nparentFK: ").append(parentFK);
		}
		return sb.toString();
	}
}
