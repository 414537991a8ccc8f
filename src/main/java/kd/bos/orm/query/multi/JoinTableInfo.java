/*
 * Holds the parts of one SQL join clause and renders them as text. The setters fill the joined
 * table, its alias and key field, the join kind, the alias and field it joins to, and optional
 * extra conditions. toJoinSql then emits the join keyword, the table, its alias and an ON equality
 * of the two fields, plus those conditions. Along the way it shortens aliases through the query
 * context and routes the table name across databases when a cross route key is given. Rendering
 * with a context also records the join filter's bound parameters, so getJoinParameters reflects
 * the last toJoinSql call.
 */
package kd.bos.orm.query.multi;

import kd.bos.bundle.BosRes;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORMHint;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.ORMException;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.query.crossdb.TenantAccountCrossDBRuntime;

public class JoinTableInfo {
	
	private final EntityItem entityItem;
	
	private String table;
	
	private String tableAlias;
	
	private String field;
	
	private ORMHint.JoinHint join;
	
	private final JoinTableTypeEnum joinTableType;
	
	private String joinTableAlias;
	
	private String joinField;
	
	private String andExpress;

	private QFilter joinFilter;
	
	private Object[] joinParameters;
	
	private static final Log logger = LogFactory.getLog(JoinTableInfo.class);

	/**
	 * Shallow copy: the join filter and the parameter array are shared with the original, not
	 * duplicated.
	 */
	public JoinTableInfo copy() {
		JoinTableInfo copy = new JoinTableInfo(entityItem, joinTableType);
		copy.table = table;
		copy.tableAlias = tableAlias;
		copy.field = field;
		copy.join = join;
		copy.joinTableAlias = joinTableAlias;
		copy.joinField = joinField;
		copy.andExpress = andExpress;
		copy.joinFilter = joinFilter;
		copy.joinParameters = joinParameters;
		return copy;
	}

	public JoinTableInfo(EntityItem entityItem, JoinTableTypeEnum joinTableType) {
		this.entityItem = entityItem;
		this.joinTableType = joinTableType;
	}
	
	/**
	 * The context must not be null here, because both aliases are replaced by its short entity
	 * aliases before rendering.
	 */
	public String toJoinSql(String crossToRouteKey, boolean withCrossDBObjectOrFilter, QContext ctx) {
		return toJoinString(ctx.getSimpleEntityAlias(tableAlias),
			ctx.getSimpleEntityAlias(joinTableAlias), crossToRouteKey, withCrossDBObjectOrFilter, ctx);
	}
	
	private String toJoinString(String tableAlias, String joinTableAlias, String crossToRouteKey, boolean withCrossDBObjectOrFilter, QContext ctx) {
		StringBuilder sb = new StringBuilder(128);
		sb.append("\r\n");
		sb.append(join.getJoin());
		sb.append(' ');
		// Without a cross route key the physical table name is used as is; otherwise the name
		// comes from the cross-database runtime, using the route keys of this entity and of the
		// target.
		if (crossToRouteKey == null) {
			sb.append(table);
		} else {
			sb.append(TenantAccountCrossDBRuntime.getCrossDBTable(
				entityItem == null ? null : ORMUtil.getRouteKey(ctx.getORMHint(), entityItem.entityType), 
				table, ORMUtil.getRouteKey(ctx.getORMHint(), crossToRouteKey), withCrossDBObjectOrFilter));
		}
		sb.append(' ');
		sb.append(tableAlias);
		sb.append(" ON ");
		sb.append(tableAlias).append('.').append(field).append('=')
			.append(joinTableAlias).append('.').append(joinField);
		if (andExpress != null) {
			sb.append(" AND ").append(andExpress);
		}
		// With a context the filter becomes parameterized SQL and its values are stored in
		// joinParameters for the caller to bind; without one the filter's own text is appended and
		// the stored parameters stay unchanged.
		if (joinFilter != null) {
			if (ctx != null) {
				QParameter qp = joinFilter.toQParameter(ctx);
				sb.append(" AND ").append(qp.getSql()); 
				joinParameters = qp.getParameters();
			} else {
				sb.append(" AND ").append(joinFilter);
			}
		}
		return sb.toString();
	}
	
	@Override
	public String toString() {
		// Uses the unshortened aliases and no context, so it is a readable form only and never
		// sets join parameters.
		return toJoinString(tableAlias, joinTableAlias, null, false, null);
	}

	public JoinTableTypeEnum getJoinTableType() {
		return joinTableType;
	}

	public EntityItem getEntityItem() {
		return entityItem;
	}

	public ORMHint.JoinHint getJoin() {
		return join;
	}

	public void setJoin(ORMHint.JoinHint join) {
		this.join = join;
	}

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		// Null or whitespace-only names are rejected with an ORMException naming the entity type,
		// so a stored table name is never blank.
		if (table != null && table.trim().length() != 0) {
			this.table = table;
		} else {
			String msg = BosRes.get("bos-ormengine", "JoinTableInfo_0", "{0} table's name is empty.", new Object[] { entityItem.entityType.getName() });
			logger.warn(msg);
			throw new ORMException(ORMException.tableEmpty, msg);
		}
	}

	public String getTableAlias() {
		return tableAlias;
	}

	public void setTableAlias(String tableAlias) {
		this.tableAlias = tableAlias;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getJoinTableAlias() {
		return joinTableAlias;
	}

	public void setJoinTableAlias(String joinTableAlias) {
		this.joinTableAlias = joinTableAlias;
	}

	public String getJoinField() {
		return joinField;
	}

	public void setJoinField(String joinField) {
		this.joinField = joinField;
	}

	public String getAndExpress() {
		return andExpress;
	}

	public void setAndExpress(String andExpress) {
		this.andExpress = andExpress;
	}

	public QFilter getJoinFilters() {
		return joinFilter;
	}

	public void setJoinFilter(QFilter joinFilter) {
		this.joinFilter = joinFilter;
	}

	public Object[] getJoinParameters() {
		return joinParameters;
	}
}
