/*
 * Parses a condition text once into a tree of Junction and Condition nodes, with numbered
 * placeholders, and can then build a fresh QFilter tree for each parameter array. Parser is a
 * recursive-descent parser over the solid tokens of ExprLexer, and all its methods share the
 * cursor pos. parseJunction handles OR and then AND. parseTerm chooses between a parenthesised
 * group and a condition. parseCondition splits a condition into property, operator and value.
 * paramCount gives each placeholder the next index as it is consumed, which is why binding runs
 * from left to right.
 */
package kd.bos.orm.query.oql.g.expr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.oql.g.expr.ExprLexer.Kind;
import kd.bos.orm.query.oql.g.expr.ExprLexer.Token;

/**
 * A parsed OQL condition (a WHERE or HAVING text), turned into a QFilter tree with
 * {@link #createQFilter(Object[])}.
 * <p>
 * Grammar: conditions joined with AND / OR (AND binds tighter) and grouped with parentheses. A
 * condition is {@code <property or expression> <cp> <value>} with cp one of =, !=, &lt;&gt;, &gt;,
 * &gt;=, &lt;, &lt;=, in, not in, like, not like, ilike, not ilike, ftlike, match, or
 * {@code is [not] null}. A value is a placeholder ?, a literal (number, 'string', null, true,
 * false), for in / not in a parenthesised list of those (or one ? holding a collection or array),
 * or else a property expression (the filter then has an express value). Placeholders are bound
 * left to right.
 */
public class WhereQFilters {

	/**
	 * The top of the tree: a single Condition when there is no AND or OR, because junctions with
	 * one part are collapsed.
	 */
	private final Node root;

	private final int paramCount;

	private WhereQFilters(Node root, int paramCount) {
		this.root = root;
		this.paramCount = paramCount;
	}

	public static WhereQFilters parseFrom(String whereOrHaving) {
		if (whereOrHaving == null || whereOrHaving.trim().length() == 0) {
			throw new IllegalArgumentException("OQL condition is empty.");
		}
		Parser parser = new Parser(whereOrHaving);
		Node node = parser.parseJunction(false);
		// parseJunction stops at a ')' it cannot match, so leftover tokens are rejected here; "a =
		// 1) or b = 2" fails at ')'.
		if (parser.pos < parser.tokens.size()) {
			throw parser.error("unexpected '" + parser.tokens.get(parser.pos).text + "'");
		}
		return new WhereQFilters(node, parser.paramCount);
	}

	/**
	 * A new filter tree with the placeholders bound from params, starting at params[0].
	 */
	public QFilter createQFilter(Object[] params) {
		// A null array counts as zero parameters. Extra parameters beyond paramCount are allowed
		// and ignored.
		int available = params == null ? 0 : params.length;
		if (available < paramCount) {
			throw new IllegalArgumentException("OQL condition needs " + paramCount + " parameters, but " + available
					+ " given.");
		}
		return root.build(params);
	}

	/**
	 * The number of ? placeholders in the condition.
	 */
	public int usedParamCount() {
		return paramCount;
	}

	private abstract static class Node {
		abstract QFilter build(Object[] params);
	}

	private static final class Junction extends Node {
		final boolean and;
		final List<Node> parts = new ArrayList<>();

		Junction(boolean and) {
			this.and = and;
		}

		@Override
		QFilter build(Object[] params) {
			// parts is never empty, because parseJunction adds one part before any others. The
			// later parts are chained onto the first filter, so [a, b, c] under OR builds
			// a.or(b).or(c) on a's filter.
			QFilter f = parts.get(0).build(params);
			for (int i = 1; i < parts.size(); i++) {
				if (and) {
					f.and(parts.get(i).build(params));
				} else {
					f.or(parts.get(i).build(params));
				}
			}
			return f;
		}
	}

	/**
	 * A value: a placeholder (index), a literal, or a list of those.
	 */
	private static final class Value {
		/**
		 * paramIndex is -1 for a literal or a list; otherwise it is the position in params.
		 */
		final int paramIndex;
		final Object literal;
		final List<Value> list;

		Value(int paramIndex, Object literal, List<Value> list) {
			this.paramIndex = paramIndex;
			this.literal = literal;
			this.list = list;
		}

		/**
		 * A list binds each of its elements into a new ArrayList on every call, so a filter built
		 * earlier never shares bound values with a later one.
		 */
		Object bind(Object[] params) {
			if (list != null) {
				List<Object> values = new ArrayList<>(list.size());
				for (Value v : list) {
					values.add(v.bind(params));
				}
				return values;
			}
			if (paramIndex >= 0) {
				return params[paramIndex];
			}
			return literal;
		}
	}

	private static final class Condition extends Node {
		final String property;
		final String cp;
		final Value value;
		/**
		 * expressValue is set only when the right side is an expression. value and expressValue
		 * are both null for is null and is not null.
		 */
		final String expressValue;

		Condition(String property, String cp, Value value, String expressValue) {
			this.property = property;
			this.cp = cp;
			this.value = value;
			this.expressValue = expressValue;
		}

		@Override
		QFilter build(Object[] params) {
			if (expressValue != null) {
				// The boolean argument marks expressValue as expression text, not as a literal
				// value.
				return new QFilter(property, cp, expressValue, true);
			}
			return new QFilter(property, cp, value == null ? null : value.bind(params));
		}
	}

	private static final class Parser {
		final String text;
		final List<Token> tokens;
		/**
		 * pos is the index of the next unread token, shared by all parse methods; backtracking is
		 * done by resetting it.
		 */
		int pos;
		/**
		 * paramCount is the index the next placeholder will get, and at the end it is the total
		 * count.
		 */
		int paramCount;

		Parser(String text) {
			this.text = text;
			this.tokens = ExprLexer.solid(ExprLexer.tokenize(text));
		}

		IllegalArgumentException error(String msg) {
			return new IllegalArgumentException("OQL condition error, " + msg + ": " + text);
		}

		Token peek(int ahead) {
			int i = pos + ahead;
			return i < tokens.size() ? tokens.get(i) : null;
		}

		/**
		 * Parts joined with OR (each an AND junction), or with AND (each a term); a single part
		 * stands alone.
		 */
		Node parseJunction(boolean and) {
			String word = and ? "and" : "or";
			Junction junction = new Junction(and);
			// The OR level parses AND junctions as its parts, and the AND level parses terms,
			// which makes AND bind tighter. For example, "a=1 or b=2 and c=3" becomes Or[a=1,
			// And[b=2, c=3]].
			junction.parts.add(and ? parseTerm() : parseJunction(true));
			Token t;
			while ((t = peek(0)) != null && t.isWord(word)) {
				pos++;
				junction.parts.add(and ? parseTerm() : parseJunction(true));
			}
			return junction.parts.size() == 1 ? junction.parts.get(0) : junction;
		}

		Node parseTerm() {
			Token t = peek(0);
			if (t == null) {
				throw error("condition expected at the end");
			}
			if (t.kind == Kind.LPAREN) {
				// A '(' can open a group or start an expression property such as "(a + b) > 1".
				// The token after the matching ')' decides which.
				int close = matching(pos);
				Token after = close + 1 < tokens.size() ? tokens.get(close + 1) : null;
				// If a compare operator or any other operator follows the ')', the parenthesised
				// part is the start of a condition. Otherwise, as in "(a=1 or b=2) and c=3", it is
				// a group and is parsed as a whole junction.
				if (after == null || !(isCompare(close + 1) || (after.kind == Kind.OP && !"=".equals(after.text)))) {
					pos++;
					Node inner = parseJunction(false);
					if (peek(0) == null || peek(0).kind != Kind.RPAREN) {
						throw error("')' expected");
					}
					pos++;
					return inner;
				}
			}
			return parseCondition();
		}

		/**
		 * Returns the index of the ')' that closes the '(' at open, counting nested pairs in
		 * between. It throws when the parentheses never close.
		 */
		int matching(int open) {
			int depth = 0;
			for (int i = open; i < tokens.size(); i++) {
				Kind k = tokens.get(i).kind;
				if (k == Kind.LPAREN) {
					depth++;
				} else if (k == Kind.RPAREN) {
					depth--;
					if (depth == 0) {
						return i;
					}
				}
			}
			throw error("unbalanced parentheses");
		}

		/**
		 * The length in tokens of the compare operator at i, 0 when there is none.
		 */
		int compareLength(int i) {
			if (i >= tokens.size()) {
				return 0;
			}
			Token t = tokens.get(i);
			if (t.kind == Kind.OP) {
				switch (t.text) {
				case "=":
				case "!=":
				case "<>":
				case ">":
				case ">=":
				case "<":
				case "<=":
					return 1;
				default:
					return 0;
				}
			}
			if (t.kind != Kind.IDENT) {
				return 0;
			}
			String w = t.lower();
			switch (w) {
			case "in":
			case "like":
			case "ilike":
			case "ftlike":
			case "match":
				return 1;
			// Only in, like and ilike are accepted after "not"; a lone "not" gives 0 and is not an
			// operator.
			case "not": {
				Token n = i + 1 < tokens.size() ? tokens.get(i + 1) : null;
				if (n != null && (n.isWord("in") || n.isWord("like") || n.isWord("ilike"))) {
					return 2;
				}
				return 0;
			}
			// "is null" takes 2 tokens and "is not null" takes 3; "is" followed by anything else
			// gives 0.
			case "is": {
				Token n = i + 1 < tokens.size() ? tokens.get(i + 1) : null;
				if (n != null && n.isWord("null")) {
					return 2;
				}
				Token n2 = i + 2 < tokens.size() ? tokens.get(i + 2) : null;
				if (n != null && n.isWord("not") && n2 != null && n2.isWord("null")) {
					return 3;
				}
				return 0;
			}
			default:
				return 0;
			}
		}

		boolean isCompare(int i) {
			return compareLength(i) > 0;
		}

		/**
		 * Moves pos past an operand: up to the next AND, OR or unmatched ')' outside parentheses,
		 * and for the left side also up to a compare operator there.
		 *
		 * @param property null for the left side; for the right side the property it compares, and
		 *                 a placeholder there is an error
		 */
		void skipOperand(String property) {
			// depth makes any AND, OR or compare operator inside parentheses, as in "f(a, b)",
			// belong to the operand. An unmatched ')' ends the operand and is left for the
			// enclosing group.
			int depth = 0;
			while (pos < tokens.size()) {
				Token t = tokens.get(pos);
				if (t.kind == Kind.LPAREN) {
					depth++;
				} else if (t.kind == Kind.RPAREN) {
					if (depth == 0) {
						break;
					}
					depth--;
				} else if (depth == 0 && (t.isWord("and") || t.isWord("or") || (property == null && isCompare(pos)))) {
					break;
				} else if (property != null && t.kind == Kind.PARAM) {
					throw error("a placeholder must stand alone on the right side of '" + property + "'");
				}
				pos++;
			}
		}

		Node parseCondition() {
			int start = pos;
			skipOperand(null);
			// No tokens were consumed, so the term starts with an operator or ends at once, as in
			// "= 1".
			if (pos == start) {
				throw error("property expected");
			}
			int len = compareLength(pos);
			if (len == 0) {
				throw error("compare operator expected after '" + slice(start, pos - 1) + "'");
			}
			String property = slice(start, pos - 1);
			StringBuilder cp = new StringBuilder();
			// The operator is normalised: keywords are lower-cased and joined with single spaces,
			// so "IS  NOT Null" becomes "is not null".
			for (int i = 0; i < len; i++) {
				if (i > 0) {
					cp.append(' ');
				}
				Token t = tokens.get(pos + i);
				cp.append(t.kind == Kind.IDENT ? t.lower() : t.text);
			}
			pos += len;
			String op = cp.toString();
			if ("is null".equals(op) || "is not null".equals(op)) {
				return new Condition(property, op, null, null);
			}
			if ("in".equals(op) || "not in".equals(op)) {
				Token t = peek(0);
				// Without '(' the in operator falls through, so "in ?" binds one placeholder that
				// holds a collection or an array.
				if (t != null && t.kind == Kind.LPAREN) {
					int close = matching(pos);
					List<Value> list = new ArrayList<>();
					pos++;
					while (pos < close) {
						// Each list element must be a placeholder or a literal. Expressions inside
						// the list are rejected.
						Value v = parseSimpleValue();
						if (v == null) {
							throw error("value expected in the list of '" + property + "'");
						}
						list.add(v);
						Token sep = peek(0);
						// sep is never null here, because the ')' at close still follows. A
						// trailing comma, as in "(1,)", ends the loop at close and is accepted,
						// and "()" gives an empty list.
						if (sep.kind == Kind.COMMA) {
							pos++;
						} else if (pos != close) {
							throw error("',' expected in the list of '" + property + "'");
						}
					}
					pos = close + 1;
					return new Condition(property, op, new Value(-1, null, list), null);
				}
			}
			int valueStart = pos;
			// A simple value is used only when it fills the whole right side. "a = 1 + b" parses
			// 1, sees '+', and rewinds. A placeholder that is followed by more tokens ends in the
			// skipOperand error, so its count increase is never kept.
			Value v = parseSimpleValue();
			if (v != null && atConditionEnd()) {
				return new Condition(property, op, v, null);
			}
			// the right side is an expression
			pos = valueStart;
			skipOperand(property);
			if (pos == valueStart) {
				throw error("value expected after '" + property + " " + op + "'");
			}
			// The expression is kept as its original text, including spacing and case, from the
			// first to the last token of the right side.
			return new Condition(property, op, null, slice(valueStart, pos - 1));
		}

		boolean atConditionEnd() {
			Token t = peek(0);
			return t == null || t.kind == Kind.RPAREN || t.isWord("and") || t.isWord("or");
		}

		/**
		 * A placeholder or literal at pos (consumed), or null.
		 */
		Value parseSimpleValue() {
			Token t = peek(0);
			if (t == null) {
				return null;
			}
			if (t.kind == Kind.PARAM) {
				pos++;
				return new Value(paramCount++, null, null);
			}
			if (t.kind == Kind.STRING) {
				pos++;
				return new Value(-1, ExprItem.unquote(t.text), null);
			}
			if (t.kind == Kind.NUMBER) {
				pos++;
				return new Value(-1, ExprItem.parseNumber(t.text), null);
			}
			// A sign joins a number only when the two touch: "-5" gives -5, while "- 5" is parsed
			// as an expression. A leading '+' is dropped.
			if (t.kind == Kind.OP && ("-".equals(t.text) || "+".equals(t.text)) && peek(1) != null
					&& peek(1).kind == Kind.NUMBER && peek(1).start == t.end) {
				pos += 2;
				// pos has already moved past both tokens, so peek(-1) is the number token.
				return new Value(-1, ExprItem.parseNumber(("-".equals(t.text) ? "-" : "") + peek(-1).text), null);
			}
			if (t.isWord("null")) {
				pos++;
				return new Value(-1, null, null);
			}
			if (t.isWord("true") || t.isWord("false")) {
				pos++;
				return new Value(-1, Boolean.valueOf(t.lower()), null);
			}
			return null;
		}

		/**
		 * Cuts the source text from the start of the first token to the end of the last one, so
		 * spacing and quoting stay as written.
		 */
		String slice(int firstToken, int lastToken) {
			return text.substring(tokens.get(firstToken).start, tokens.get(lastToken).end).trim();
		}
	}
}
