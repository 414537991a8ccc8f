/*
 * Describes one table of a single query, built only through the two factory methods. The FROM
 * table has no join and uses its alias as the full object name; a joined table takes its entity
 * type, alias and full object name from its JoinTableInfo.
 */
package kd.bos.orm.query.multi;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * A table of a single query: the FROM table or one joined table.
 */
public class SingleQueryTableInfo {

	IDataEntityType entityType;

	/** null for the FROM table */
	JoinTableInfo joinTable;

	private String tableAlias;

	private String fullObjectName;

	private SingleQueryTableInfo() {
	}

	public static SingleQueryTableInfo createSingleQueryTableInfoByFromTable(IDataEntityType entityType, String alias) {
		SingleQueryTableInfo info = new SingleQueryTableInfo();
		info.entityType = entityType;
		info.tableAlias = alias;
		// The alias doubles as the full object name, so alias "bill" gives object "bill".
		info.fullObjectName = alias;
		return info;
	}

	public static SingleQueryTableInfo createSingleQueryTableInfoByJoinTable(JoinTableInfo joinTable) {
		SingleQueryTableInfo info = new SingleQueryTableInfo();
		info.joinTable = joinTable;
		info.entityType = joinTable.getEntityItem().entityType;
		info.tableAlias = joinTable.getTableAlias();
		// The full object name comes from the entity item, not the alias, so a joined table's
		// alias and object name may differ.
		info.fullObjectName = joinTable.getEntityItem().getFullObjectName();
		return info;
	}

	public boolean isFromTable() {
		return joinTable == null;
	}

	public String getTableAlias() {
		return tableAlias;
	}

	public String getFullObjectName() {
		return fullObjectName;
	}

	@Override
	public String toString() {
		// A joined table prints as its JoinTableInfo.
		return isFromTable() ? "FROM " + tableAlias : String.valueOf(joinTable);
	}
}
