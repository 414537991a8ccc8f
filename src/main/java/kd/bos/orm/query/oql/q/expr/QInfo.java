/*
 * Splits an OQL statement into the texts of its clauses, plus a top count and a distinct flag.
 * parse looks for the keywords in a fixed order, each search starting after the previous keyword
 * found. It then cuts the clauses from the end backwards, so each clause runs up to the next
 * keyword that was found. Only FROM with a non-empty entity is required; the other clause fields
 * stay null when their keyword is absent.
 */
package kd.bos.orm.query.oql.q.expr;

import java.util.Locale;

/**
 * The clauses of an OQL statement:
 * {@code select [top n] [distinct] <fields> from <entity> [where <condition>] [group by <fields>]
 * [having <condition>] [order by <orders>]}. Keywords are matched in any case outside quotes and
 * parentheses; the clause texts are kept as written (trimmed).
 */
public class QInfo {

	private String entityName;
	private String selectFields;
	private String filters;
	private String groupBys;
	private String having;
	private String orderBys;
	private int top = -1;
	private boolean distinct;

	private QInfo() {
	}

	/**
	 * @param selectOne true when one row is wanted (queryOne): {@link #getTop()} is then 1 unless the
	 *                  text gives a top
	 */
	public static QInfo parse(String oql, boolean selectOne) {
		if (oql == null || oql.trim().length() == 0) {
			throw new IllegalArgumentException("OQL is empty.");
		}
		String s = oql.trim();
		int[] marks = new int[6];
		String[] keys = { "select", "from", "where", "group by", "having", "order by" };
		int from = 0;
		for (int k = 0; k < keys.length; k++) {
			// The search for an absent keyword leaves from unchanged, so the next keyword is
			// searched from the last one found. A keyword out of the fixed order is found only if
			// it appears again later, and is then treated as ordinary clause text.
			marks[k] = find(s, keys[k], from);
			if (marks[k] != -1) {
				from = marks[k] + keys[k].length();
			}
		}
		if (marks[1] == -1) {
			throw new IllegalArgumentException("OQL has no FROM: " + oql);
		}
		QInfo q = new QInfo();
		// Without a select keyword, the select text starts at 0, so "fid, name from t" works; 6 is
		// the length of "select".
		String select = s.substring(marks[0] == -1 ? 0 : marks[0] + 6, marks[1]).trim();
		// top n, distinct
		while (true) {
			String lower = select.toLowerCase(Locale.ENGLISH);
			// "top" must be followed by white space, so a field such as "topic" is not taken as a
			// keyword. The loop accepts top and distinct in either order, for example "top 10
			// distinct a" gives top 10, distinct, and the fields "a".
			if (lower.startsWith("top") && select.length() > 3 && Character.isWhitespace(select.charAt(3))) {
				String rest = select.substring(3).trim();
				int end = 0;
				while (end < rest.length() && Character.isDigit(rest.charAt(end))) {
					end++;
				}
				if (end == 0) {
					throw new IllegalArgumentException("OQL TOP needs a number: " + oql);
				}
				// Only the leading digits are read. A digit run too large for an int makes
				// parseInt throw NumberFormatException.
				q.top = Integer.parseInt(rest.substring(0, end));
				select = rest.substring(end).trim();
			} else if (lower.startsWith("distinct") && (select.length() == 8 || Character.isWhitespace(select.charAt(8)))) {
				q.distinct = true;
				select = select.substring(8).trim();
			} else {
				break;
			}
		}
		q.selectFields = select;
		int end = s.length();
		// Walking backwards, end starts at the end of the text and becomes each found keyword's
		// start. For "select a from t where x=1 order by a", order by gets "a", where gets "x=1",
		// and from gets "t".
		for (int k = 5; k >= 1; k--) {
			if (marks[k] != -1) {
				String clause = s.substring(marks[k] + keys[k].length(), end).trim();
				switch (k) {
				case 1:
					q.entityName = clause;
					break;
				case 2:
					q.filters = clause;
					break;
				case 3:
					q.groupBys = clause;
					break;
				case 4:
					q.having = clause;
					break;
				default:
					q.orderBys = clause;
					break;
				}
				end = marks[k];
			}
		}
		if (q.entityName == null || q.entityName.length() == 0) {
			throw new IllegalArgumentException("OQL has no entity: " + oql);
		}
		// An explicit top, including 0, is kept even when selectOne is true.
		if (selectOne && q.top < 0) {
			q.top = 1;
		}
		return q;
	}

	/**
	 * Index of the keyword (words separated by any white space) at or after from, outside quotes
	 * and parentheses, as a whole word; -1 when absent.
	 */
	private static int find(String s, String keyword, int from) {
		// Keywords use one space between words. In the text, any run of white space matches that
		// space, but at least one white-space character is needed.
		String[] words = keyword.split(" ");
		int depth = 0;
		boolean quoted = false;
		boolean doubleQuoted = false;
		for (int i = from; i < s.length(); i++) {
			char c = s.charAt(i);
			if (quoted) {
				// Quotes are toggled with no escape handling, so a doubled quote such as 'it''s'
				// closes and reopens the string, which leaves the same result.
				if (c == '\'') {
					quoted = false;
				}
				continue;
			}
			if (doubleQuoted) {
				if (c == '"') {
					doubleQuoted = false;
				}
				continue;
			}
			if (c == '\'') {
				quoted = true;
			} else if (c == '"') {
				doubleQuoted = true;
			} else if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			} else if (depth == 0 && (i == 0 || !isWordChar(s.charAt(i - 1)))) {
				int j = i;
				boolean match = true;
				for (int w = 0; w < words.length && match; w++) {
					if (w > 0) {
						int k = j;
						while (k < s.length() && Character.isWhitespace(s.charAt(k))) {
							k++;
						}
						if (k == j) {
							match = false;
							break;
						}
						j = k;
					}
					String word = words[w];
					if (s.regionMatches(true, j, word, 0, word.length())
							&& (j + word.length() == s.length() || !isWordChar(s.charAt(j + word.length())))) {
						j += word.length();
					} else {
						match = false;
					}
				}
				if (match) {
					return i;
				}
			}
		}
		return -1;
	}

	private static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$';
	}

	public String getEntityName() {
		return entityName;
	}

	public String getSelectFields() {
		return selectFields;
	}

	/**
	 * The WHERE condition text, or null.
	 */
	public String getFilters() {
		return filters;
	}

	/**
	 * The GROUP BY field list text, or null.
	 */
	public String getGroupBys() {
		return groupBys;
	}

	/**
	 * The HAVING condition text, or null.
	 */
	public String getHaving() {
		return having;
	}

	/**
	 * The ORDER BY text, or null.
	 */
	public String getOrderBys() {
		return orderBys;
	}

	/**
	 * The TOP row count, -1 when none.
	 */
	public int getTop() {
		return top;
	}

	public boolean isDistinct() {
		return distinct;
	}
}
