/* Stand-in for the host platform's in-memory data set engine (kd.bos.algo.dataset): splits the select
 * lists and items the engine accepts. */
package kd.bos.algo.dataset;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * One {@code expression [[as] alias]} item of a select list.
 */
final class SelectItem {

	private static final Pattern ALIAS = Pattern.compile("[\\p{L}_][\\p{L}\\p{N}_.]*");
	private static final String OPERATOR_ENDINGS = "+-*/%|&=<>(,";

	final String expression;
	/** null when the item names no alias */
	final String alias;

	private SelectItem(String expression, String alias) {
		this.expression = expression;
		this.alias = alias;
	}

	/**
	 * Splits at the commas outside parentheses and quotes; items are trimmed.
	 */
	static List<String> splitList(String list) {
		List<String> items = new ArrayList<>();
		int depth = 0;
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < list.length(); i++) {
			char c = list.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && c == '(') {
				depth++;
			} else if (!quoted && c == ')') {
				depth--;
			} else if (!quoted && depth == 0 && c == ',') {
				items.add(list.substring(start, i).trim());
				start = i + 1;
			}
		}
		items.add(list.substring(start).trim());
		return items;
	}

	/**
	 * The last word is the alias when it is a name and the word before it is "as" or does not end in
	 * an operator; "a + b" therefore has no alias.
	 */
	static SelectItem parse(String item) {
		List<int[]> words = words(item);
		int count = words.size();
		if (count >= 2) {
			String last = word(item, words.get(count - 1));
			String before = word(item, words.get(count - 2));
			if (ALIAS.matcher(last).matches()) {
				if (count >= 3 && "as".equalsIgnoreCase(before)) {
					return new SelectItem(item.substring(0, words.get(count - 2)[0]).trim(), last);
				}
				if (OPERATOR_ENDINGS.indexOf(before.charAt(before.length() - 1)) < 0) {
					return new SelectItem(item.substring(0, words.get(count - 1)[0]).trim(), last);
				}
			}
		}
		return new SelectItem(item.trim(), null);
	}

	private static String word(String item, int[] bounds) {
		return item.substring(bounds[0], bounds[1]);
	}

	/** Start and end of each word separated by blanks outside parentheses and quotes. */
	private static List<int[]> words(String item) {
		List<int[]> words = new ArrayList<>();
		int depth = 0;
		boolean quoted = false;
		int start = -1;
		for (int i = 0; i < item.length(); i++) {
			char c = item.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && c == '(') {
				depth++;
			} else if (!quoted && c == ')') {
				depth--;
			}
			boolean blank = Character.isWhitespace(c) && !quoted && depth == 0;
			if (blank && start >= 0) {
				words.add(new int[] { start, i });
				start = -1;
			} else if (!blank && start < 0) {
				start = i;
			}
		}
		if (start >= 0) {
			words.add(new int[] { start, item.length() });
		}
		return words;
	}
}
