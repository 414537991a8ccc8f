/*
 * Parses an order-by text into two parallel lists, one of expression items and one of optional
 * directions, and turns each pair into an OrderByInfo under a given root object name. parseFrom
 * splits the text into terms at the top-level commas. For each term it removes a trailing asc or
 * desc word and parses the rest as an expression. createOrderInfos walks both lists by the same
 * index, so the two lists must always stay the same length.
 */
package kd.bos.orm.query.oql.g.expr;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.orm.query.multi.OrderByInfo;
import kd.bos.orm.query.multi.PropertyField;

/**
 * A parsed order-by list: terms separated by the commas outside parentheses, each
 * "&lt;expression&gt; [asc|desc]". The i-th OrderByInfo belongs to the i-th term.
 */
public class OrderBys {

	private final List<ExprItem> items;
	private final List<String> orderings;

	private OrderBys(List<ExprItem> items, List<String> orderings) {
		this.items = items;
		this.orderings = orderings;
	}

	public static OrderBys parseFrom(String orderBys) {
		List<ExprItem> items = new ArrayList<>();
		List<String> orderings = new ArrayList<>();
		for (String term : ExprLexer.splitTopLevel(orderBys)) {
			String ordering = null;
			List<ExprLexer.Token> solid = ExprLexer.solid(ExprLexer.tokenize(term));
			ExprLexer.Token last = solid.get(solid.size() - 1);
			// The size check keeps a term made of the single word "asc" or "desc" as an
			// expression, so it is never cut down to an empty text.
			if (solid.size() > 1 && (last.isWord("asc") || last.isWord("desc"))) {
				ordering = last.text.toLowerCase(Locale.ENGLISH);
				// The term is cut at the start of the direction token, so "a.billno DESC" gives
				// the expression "a.billno" and the ordering "desc".
				term = term.substring(0, last.start).trim();
			}
			items.add(ExprItem.parseExpression(term));
			// A null ordering is still added when no direction is written, so that index i of both
			// lists always belongs to the same term.
			orderings.add(ordering);
		}
		return new OrderBys(items, orderings);
	}

	public List<OrderByInfo> createOrderInfos(String rootObjName) {
		List<OrderByInfo> list = new ArrayList<>(items.size());
		for (int i = 0; i < items.size(); i++) {
			PropertyField pf = items.get(i).createPropertyField(rootObjName);
			list.add(new OrderByInfo(pf.getPropertySegExpress(), pf.getFullObjectName(), orderings.get(i)));
		}
		return list;
	}
}
