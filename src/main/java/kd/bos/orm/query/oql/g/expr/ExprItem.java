/*
 * Turns one OQL item into the PropertyField and PropertySegExpress that the query builder uses.
 * Parsing takes two steps: parseSelectItem or parseExpression splits the text into expression,
 * alias and tokens, or a star path and star part. createPropertyField then resolves these against
 * a root object name by stripping the root. Plain properties, expressions with their segments and
 * literals, and star items each take their own branch, and ExprLexer supplies the tokens and the
 * top-level comma split used by parseSelectItems.
 */
package kd.bos.orm.query.oql.g.expr;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.Literal;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.PropertySegExpress;
import kd.bos.orm.query.oql.g.expr.ExprLexer.Kind;
import kd.bos.orm.query.oql.g.expr.ExprLexer.Token;

/**
 * One parsed select item, order term or group term: an expression with an optional alias.
 * <p>
 * Rules, for a root object "bill":
 * <ul>
 * <li>A property is written relative to the root ("entry.qty"); a leading root name is tolerated
 * ("bill.entry.qty") and dropped.</li>
 * <li>A plain property gives a PropertyField with fullObjectName = root + owning path in lower case
 * ("bill.entry"), name = last segment ("qty"), alias = the explicit alias or the property as
 * written without the root ("entry.qty"), and a non-expression PropertySegExpress whose one
 * property segment is the relative path and whose field map holds the field itself under
 * "bill.entry.qty".</li>
 * <li>An expression ("sum(entry.qty)", "case when ... end") gives a PropertyField whose name is the
 * expression text, alias the explicit alias or the expression text, fullObjectName the object of
 * its first property (the root when it has none). Its PropertySegExpress has one property segment
 * per property, string segments for the rest (the keywords case/when/then/else/end are segments of
 * their own), and one unresolved PropertyField per property in its field map.</li>
 * <li>A constant ("0", "'a'", "NULL") is an expression with one string segment and a Literal.</li>
 * <li>A star item ("*", "xb.*", "*_text") gives a PropertyField without PropertySegExpress, name =
 * the star part, fullObjectName = the path without the root, alias = the explicit alias or the
 * star text.</li>
 * </ul>
 */
final class ExprItem {

	/**
	 * Group 1 is an optional dotted path before the star, group 2 the star with any name
	 * characters after it, and group 4 an alias that must close with the same optional quote held
	 * in group 3: xb.* as "X" gives path xb, star * and alias X.
	 */
	private static final Pattern STAR = Pattern.compile(
			"^(?:([\\p{L}\\w$@]+(?:\\.[\\p{L}\\w$@]+)*)\\.)?(\\*[\\p{L}\\w$@]*)(?:\\s+(?:[aA][sS]\\s+)?(\"?)([^\\s\"]+)\\3)?$");

	/** the expression part, trimmed */
	final String expr;
	/** explicit alias, or null */
	final String alias;
	/** the tokens of the expression part */
	final List<Token> tokens;
	/** star item: the path before the star (null for none) and the star part */
	final String starPath;
	final String starName;

	private ExprItem(String expr, String alias, List<Token> tokens, String starPath, String starName) {
		this.expr = expr;
		this.alias = alias;
		this.tokens = tokens;
		this.starPath = starPath;
		this.starName = starName;
	}

	/**
	 * Parses a select item: expression [[as] alias].
	 */
	static ExprItem parseSelectItem(String text) {
		text = text.trim();
		Matcher m = STAR.matcher(text);
		// Star items are matched before tokenizing, because the lexer would read "*" as an
		// operator.
		if (m.matches()) {
			return new ExprItem(text, m.group(4), null, m.group(1), m.group(2));
		}
		List<Token> all = ExprLexer.tokenize(text);
		List<Token> solid = ExprLexer.solid(all);
		int n = solid.size();
		// Alias detection needs at least two solid tokens, and the last one must be a non-keyword
		// word or a quoted name.
		if (n >= 2) {
			Token last = solid.get(n - 1);
			boolean aliasToken = (last.kind == Kind.IDENT && !ExprLexer.isKeyword(last))
					|| last.kind == Kind.QUOTED_IDENT;
			if (aliasToken) {
				Token before = solid.get(n - 2);
				int exprEnd = -1;
				// With "as", something must come before it: "a as b" has n = 3 and gives alias b,
				// while "as b" alone stays one expression.
				if (before.isWord("as") && n >= 3) {
					exprEnd = before.start;
				} else if (before.end < last.start && endsOperand(before)) {
					exprEnd = before.end;
				}
				if (exprEnd != -1) {
					String alias = last.text;
					if (last.kind == Kind.QUOTED_IDENT) {
						// A quoted alias loses its quotes, so "Total" in double quotes gives
						// Total.
						alias = alias.substring(1, alias.length() - 1);
					}
					String expr = text.substring(0, exprEnd).trim();
					// Tokenized again so the tokens cover only the trimmed expression, without the
					// alias.
					return new ExprItem(expr, alias, ExprLexer.tokenize(expr), null, null);
				}
			}
		}
		return new ExprItem(text, null, all, null, null);
	}

	/**
	 * Parses an expression without alias (order and group terms, filter properties).
	 */
	static ExprItem parseExpression(String text) {
		text = text.trim();
		Matcher m = STAR.matcher(text);
		// An expression has no alias, so star text followed by a name is not a star item here and
		// goes to the tokenizer.
		if (m.matches() && m.group(4) == null) {
			return new ExprItem(text, null, null, m.group(1), m.group(2));
		}
		return new ExprItem(text, null, ExprLexer.tokenize(text), null, null);
	}

	private static boolean endsOperand(Token t) {
		switch (t.kind) {
		case IDENT:
			// Of the keywords, only end, null, true and false close an operand, so "case ... end
			// x" can take alias x.
			return !ExprLexer.isKeyword(t) || t.isWord("end") || t.isWord("null") || t.isWord("true")
					|| t.isWord("false");
		case NUMBER:
		case STRING:
		case RPAREN:
		case PARAM:
			return true;
		default:
			return false;
		}
	}

	boolean isStar() {
		return starName != null;
	}

	/**
	 * Builds a new PropertyField for this item under the given root object.
	 */
	PropertyField createPropertyField(String rootObjName) {
		// Only the root is lower-cased; the relative paths below keep the case they were written
		// in.
		String root = rootObjName == null ? "" : rootObjName.toLowerCase(Locale.ENGLISH);
		if (isStar()) {
			// A leading root is stripped from the star path, and a path equal to the root becomes
			// empty: "bill.*" under root bill gives path "" and alias "*", "bill.xb.*" gives path
			// xb and alias "xb.*".
			String path = starPath == null ? "" : stripRoot(starPath, root);
			if (path.equalsIgnoreCase(root)) {
				path = "";
			}
			PropertyField pf = new PropertyField(path, starName, null);
			pf.setAlias(alias != null ? alias : (starPath == null ? starName : path.length() == 0 ? starName : path + '.' + starName));
			return pf;
		}
		List<Token> solid = ExprLexer.solid(tokens);
		if (solid.isEmpty()) {
			// Blank or comment-only text has no solid tokens and is rejected.
			throw new IllegalArgumentException("Empty field expression.");
		}
		// One non-keyword word, dotted or not, is a plain property: "bill.entry.qty" under root
		// bill gives relative entry.qty, name qty, object bill.entry and map key bill.entry.qty.
		if (solid.size() == 1 && solid.get(0).kind == Kind.IDENT && !ExprLexer.isKeyword(solid.get(0))) {
			// a plain property
			String relative = stripRoot(solid.get(0).text, root);
			int i = relative.lastIndexOf('.');
			String name = i == -1 ? relative : relative.substring(i + 1);
			String objectName = i == -1 ? root : join(root, relative.substring(0, i));
			PropertyField pf = new PropertyField(objectName, name, alias != null ? alias : relative);
			PropertySegExpress pse = new PropertySegExpress();
			pse.appendProperty(relative);
			pse.putFieldMap(join(root, relative), pf);
			pf.setPropertySegExpress(pse);
			return pf;
		}
		PropertySegExpress pse = new PropertySegExpress();
		String firstObjectName = null;
		StringBuilder run = new StringBuilder();
		int n = tokens.size();
		// Walks all tokens, white space included, so the string segments keep the text as written
		// between properties.
		for (int k = 0; k < n; k++) {
			Token t = tokens.get(k);
			// A case keyword becomes its own segment, together with the white space before it when
			// that is all the pending run holds, and one white-space token after it: "case when a
			// > 0 then 1 end" gives "case ", "when ", a, " > 0 ", "then ", "1 ", "end".
			if (t.kind == Kind.IDENT && ExprLexer.CASE_KEYWORDS.contains(t.lower())) {
				StringBuilder kw = new StringBuilder();
				if (run.length() > 0 && run.toString().trim().isEmpty()) {
					// white space before a keyword goes with it, so the keyword segment trims to the keyword
					kw.append(run);
					run.setLength(0);
				}
				flush(pse, run);
				kw.append(t.text);
				if (k + 1 < n && tokens.get(k + 1).kind == Kind.WS) {
					kw.append(tokens.get(++k).text);
				}
				pse.appendString(kw.toString());
			} else if (t.kind == Kind.IDENT && !ExprLexer.isKeyword(t) && !isFunctionName(tokens, k)) {
				flush(pse, run);
				String relative = stripRoot(t.text, root);
				pse.appendProperty(relative);
				int i = relative.lastIndexOf('.');
				String name = i == -1 ? relative : relative.substring(i + 1);
				String objectName = i == -1 ? root : join(root, relative.substring(0, i));
				if (firstObjectName == null) {
					firstObjectName = objectName;
				}
				String key = join(root, relative);
				// A property used twice gets one map entry, the first one, but a property segment
				// is still added for each use.
				if (pse.getFieldMap(key) == null) {
					pse.putFieldMap(key, new PropertyField(objectName, name, null));
				}
			} else {
				run.append(t.text);
			}
		}
		flush(pse, run);
		// Only a single solid token, or a minus sign followed by a number, can be a literal: "-5"
		// gives Integer -5, while "5 + 1" gets none.
		if (solid.size() == 1 || (solid.size() == 2 && solid.get(0).kind == Kind.OP && "-".equals(solid.get(0).text)
				&& solid.get(1).kind == Kind.NUMBER)) {
			Literal literal = toLiteral(solid);
			if (literal != null) {
				pse.setLiteral(literal);
			}
		}
		// The name is the whole expression text; with no property the object falls back to the
		// root, as for the constant "0".
		PropertyField pf = new PropertyField(firstObjectName == null ? root : firstObjectName, expr,
				alias != null ? alias : expr);
		pf.setPropertySegExpress(pse);
		return pf;
	}

	private static Literal toLiteral(List<Token> solid) {
		// The last token holds the value; with two tokens the first is the minus sign, which goes
		// back in front of the digits, so "- 5" also gives -5.
		Token t = solid.get(solid.size() - 1);
		if (t.kind == Kind.NUMBER) {
			Object v = parseNumber(solid.size() == 2 ? "-" + t.text : t.text);
			if (v instanceof Integer) {
				return new Literal(v, DataType.IntegerType);
			} else if (v instanceof Long) {
				return new Literal(v, DataType.LongType);
			} else {
				return new Literal(v, DataType.BigDecimalType);
			}
		} else if (t.kind == Kind.STRING) {
			return new Literal(unquote(t.text), DataType.StringType);
		} else if (t.isWord("null")) {
			return new Literal(null, DataType.NullType);
		} else if (t.isWord("true") || t.isWord("false")) {
			// Boolean.valueOf of the lower-cased word, so TRUE and True both give true.
			return new Literal(Boolean.valueOf(t.lower()), DataType.BooleanType);
		}
		return null;
	}

	/**
	 * A number literal as Integer, Long or BigDecimal (the smallest that holds it).
	 */
	static Object parseNumber(String s) {
		// An L suffix forces Long whatever the size; a value past the long range makes
		// Long.valueOf throw NumberFormatException.
		if (s.endsWith("L") || s.endsWith("l")) {
			return Long.valueOf(s.substring(0, s.length() - 1));
		}
		// Whole numbers: "5" gives Integer, "3000000000" gives Long, and a number past the long
		// range reaches BigDecimal through the caught exception.
		if (s.indexOf('.') == -1 && s.indexOf('e') == -1 && s.indexOf('E') == -1) {
			try {
				long v = Long.parseLong(s);
				if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) {
					return (int) v;
				}
				return v;
			} catch (NumberFormatException e) {
				return new BigDecimal(s);
			}
		}
		// A dot or an exponent always gives BigDecimal, as for "1.5" or "1e3".
		return new BigDecimal(s);
	}

	static String unquote(String quoted) {
		// Drops the outer quotes and turns each doubled quote back into one: 'it''s' gives it's.
		return quoted.substring(1, quoted.length() - 1).replace("''", "'");
	}

	private static boolean isFunctionName(List<Token> tokens, int k) {
		// Only white space is skipped: the word is a function name when the next solid token is
		// "(", so "sum (qty)" counts too; a word at the end never does.
		for (int j = k + 1; j < tokens.size(); j++) {
			Token t = tokens.get(j);
			if (t.kind != Kind.WS) {
				return t.kind == Kind.LPAREN;
			}
		}
		return false;
	}

	private static void flush(PropertySegExpress pse, StringBuilder run) {
		// An empty run adds no segment.
		if (run.length() > 0) {
			pse.appendString(run.toString());
			run.setLength(0);
		}
	}

	/**
	 * Drops a leading root name ("bill.entry.qty" gives "entry.qty" under root "bill").
	 */
	static String stripRoot(String path, String root) {
		// Matches the root ignoring case, and only when a dot and at least one more character
		// follow it: "billx.a", "bill" and "bill." stay unchanged.
		if (root.length() > 0 && path.length() > root.length() + 1 && path.charAt(root.length()) == '.'
				&& path.regionMatches(true, 0, root, 0, root.length())) {
			return path.substring(root.length() + 1);
		}
		return path;
	}

	private static String join(String root, String relative) {
		// With no root, such as a null root name, the relative path is used as it is.
		if (root.length() == 0) {
			return relative;
		}
		return root + '.' + relative;
	}

	static List<ExprItem> parseSelectItems(String s) {
		List<ExprItem> items = new ArrayList<>();
		// Commas inside parentheses stay in their item, so "a, sum(b, c) t" gives two items.
		for (String part : ExprLexer.splitTopLevel(s)) {
			items.add(parseSelectItem(part));
		}
		return items;
	}
}
