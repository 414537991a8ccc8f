/*
 * Holds one parsed group-by term and turns a comma-separated group-by string into such terms. It
 * uses the same select-list parser as select fields, so each term's expression and owning object
 * path are resolved relative to the given root path.
 */
package kd.bos.orm.query.multi;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.oql.g.expr.SelectFields;

/**
 * One group-by term: its expression and the lower-case object path that owns it.
 */
public class GroupByInfo {

	private final PropertySegExpress propertySegExpress;

	private final String fullObjectName;

	public GroupByInfo(PropertySegExpress propertySegExpress, String fullObjectName) {
		this.propertySegExpress = propertySegExpress;
		// Lower-cased so owner paths compare with the lower-case object paths of the query
		// planner; a null path stays null.
		this.fullObjectName = fullObjectName == null ? null : fullObjectName.toLowerCase();
	}

	/**
	 * Parses a comma-separated group-by list (terms as in a select list, e.g. "entry.material" or
	 * "&lt;field&gt; groupby_0"; a term's alias is not part of the group expression).
	 */
	public static List<GroupByInfo> getGroupByList(String commaJoinedFields, String rootFullObjectName) {
		List<GroupByInfo> list = new ArrayList<>();
		// Null or blank input gives an empty list, never null.
		if (commaJoinedFields == null || commaJoinedFields.trim().length() == 0) {
			return list;
		}
		// One info per parsed term, in input order; only the expression and the owner are kept, so
		// an alias such as groupby_0 is dropped.
		for (PropertyField pf : SelectFields.parseFrom(commaJoinedFields).createPropertyFields(rootFullObjectName)) {
			list.add(new GroupByInfo(pf.getPropertySegExpress(), pf.getFullObjectName()));
		}
		return list;
	}

	public PropertySegExpress getPropertySegExpress() {
		return propertySegExpress;
	}

	public String getFullObjectName() {
		return fullObjectName;
	}

	@Override
	public String toString() {
		return String.valueOf(propertySegExpress);
	}
}
