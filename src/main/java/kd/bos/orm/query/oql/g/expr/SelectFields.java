/*
 * Holds the items of a select list, parsed once by ExprItem.parseSelectItems, and turns them into
 * PropertyFields. createPropertyFields can be called again with another root object name, because
 * the parsed items are only read.
 */
package kd.bos.orm.query.oql.g.expr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.multi.PropertyField;

/**
 * A parsed select list: items separated by the commas outside parentheses, each an expression
 * with an optional alias ("entry.qty sumqty", "sum(entry.qty) as total", "xb.*"). See
 * {@link ExprItem} for the shape of the fields it creates.
 */
public class SelectFields {

	private final List<ExprItem> items;

	private SelectFields(List<ExprItem> items) {
		this.items = items;
	}

	public static SelectFields parseFrom(String selectExpr) {
		return new SelectFields(ExprItem.parseSelectItems(selectExpr));
	}

	/**
	 * New PropertyFields, one per item in the written order, with object paths under the given
	 * root object. The fields are not resolved against metadata.
	 */
	public List<PropertyField> createPropertyFields(String rootObjName) {
		// The list is presized to the item count, because exactly one field is created for each
		// item.
		List<PropertyField> list = new ArrayList<>(items.size());
		for (ExprItem item : items) {
			list.add(item.createPropertyField(rootObjName));
		}
		return list;
	}
}
