/*
 * Scans the text once, left to right, choosing each token's kind from its first character. Every
 * token keeps its start and end offsets, and together the tokens cover the whole text without
 * gaps. ExprItem uses the offsets to cut expression from alias and to rebuild segment text, and
 * splitTopLevel counts parenthesis depth over the tokens to split lists. Input fails only on an
 * unclosed string or quoted name; any other unknown character becomes a one-character operator
 * token.
 */
package kd.bos.orm.query.oql.g.expr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Splits OQL text (select items, order terms, conditions) into tokens. Every token keeps its
 * offsets, so the text between tokens can be taken back as written. Comments count as white space.
 */
final class ExprLexer {

	enum Kind {
		/** spaces, tabs and line breaks */
		WS,
		/** a name or a dotted path of names, e.g. entry.material.name */
		IDENT,
		/** a number literal */
		NUMBER,
		/** a quoted string literal, quotes included */
		STRING,
		/** a double-quoted name, quotes included */
		QUOTED_IDENT,
		/** the placeholder ? */
		PARAM,
		LPAREN,
		RPAREN,
		COMMA,
		/** any other operator or symbol, e.g. =, &lt;&gt;, +, * */
		OP
	}

	static final class Token {
		final Kind kind;
		final String text;
		/**
		 * start is inclusive and end exclusive, so text equals the scanned string between the two
		 * offsets.
		 */
		final int start;
		final int end;

		Token(Kind kind, String text, int start, int end) {
			this.kind = kind;
			this.text = text;
			this.start = start;
			this.end = end;
		}

		boolean isWord(String word) {
			// Only IDENT tokens can match, ignoring case, so a string or quoted name with the same
			// letters never does.
			return kind == Kind.IDENT && text.equalsIgnoreCase(word);
		}

		String lower() {
			return text.toLowerCase(Locale.ENGLISH);
		}
	}

	/**
	 * Words that are never property names.
	 */
	static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("and", "or", "not", "null", "is", "in", "like",
			"ilike", "case", "when", "then", "else", "end", "as", "distinct", "true", "false", "between", "exists",
			"asc", "desc", "escape", "ftlike", "match"));

	/**
	 * Keywords of a case expression, each kept as a segment of its own.
	 */
	static final Set<String> CASE_KEYWORDS = new HashSet<>(Arrays.asList("case", "when", "then", "else", "end"));

	private ExprLexer() {
	}

	static boolean isKeyword(Token t) {
		// The whole lower-cased word is looked up, so AND and And are keywords, but a dotted word
		// such as end.x is not.
		return t.kind == Kind.IDENT && KEYWORDS.contains(t.lower());
	}

	static List<Token> tokenize(String s) {
		List<Token> tokens = new ArrayList<>();
		int n = s.length();
		int i = 0;
		while (i < n) {
			char c = s.charAt(i);
			int start = i;
			if (c == '/' && i + 1 < n && s.charAt(i + 1) == '*') {
				// a comment counts as white space
				int close = s.indexOf("*/", i + 2);
				i = close == -1 ? n : close + 2;
				tokens.add(new Token(Kind.WS, s.substring(start, i), start, i));
			} else if (Character.isWhitespace(c)) {
				while (i < n && Character.isWhitespace(s.charAt(i))) {
					i++;
				}
				tokens.add(new Token(Kind.WS, s.substring(start, i), start, i));
			} else if (c == '\'') {
				i++;
				while (i < n) {
					if (s.charAt(i) == '\'') {
						if (i + 1 < n && s.charAt(i + 1) == '\'') {
							i += 2;
							continue;
						}
						break;
					}
					i++;
				}
				// Reaching the end without a closing quote throws, as for the text 'abc.
				if (i >= n) {
					throw new IllegalArgumentException("Unclosed string literal: " + s);
				}
				i++;
				tokens.add(new Token(Kind.STRING, s.substring(start, i), start, i));
			} else if (c == '"') {
				// A double-quoted name has no escape: it ends at the next double quote.
				int close = s.indexOf('"', i + 1);
				if (close == -1) {
					throw new IllegalArgumentException("Unclosed quoted name: " + s);
				}
				i = close + 1;
				tokens.add(new Token(Kind.QUOTED_IDENT, s.substring(start, i), start, i));
			} else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
				while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
					i++;
				}
				// The exponent is taken only when a digit, or a sign and a digit, follows the e:
				// "1e5" and "1e-5" are numbers, but in "1ex" the number is 1 and "ex" is a name.
				if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E') && i + 1 < n
						&& (Character.isDigit(s.charAt(i + 1)) || ((s.charAt(i + 1) == '-' || s.charAt(i + 1) == '+')
								&& i + 2 < n && Character.isDigit(s.charAt(i + 2))))) {
					i += 2;
					while (i < n && Character.isDigit(s.charAt(i))) {
						i++;
					}
				}
				// The L suffix joins the number only when no name character follows, so "5L" is
				// one number but "5Lx" is 5 followed by the name Lx.
				if (i < n && (s.charAt(i) == 'L' || s.charAt(i) == 'l')
						&& (i + 1 == n || !Character.isJavaIdentifierPart(s.charAt(i + 1)))) {
					i++;
				}
				tokens.add(new Token(Kind.NUMBER, s.substring(start, i), start, i));
			} else if (isNameStart(c)) {
				i++;
				while (i < n) {
					char d = s.charAt(i);
					if (isNamePart(d)) {
						i++;
					} else if (d == '.' && i + 1 < n && isNameStart(s.charAt(i + 1))) {
						i++;
					} else {
						break;
					}
				}
				tokens.add(new Token(Kind.IDENT, s.substring(start, i), start, i));
			} else if (c == '?') {
				i++;
				tokens.add(new Token(Kind.PARAM, "?", start, i));
			} else if (c == '(') {
				i++;
				tokens.add(new Token(Kind.LPAREN, "(", start, i));
			} else if (c == ')') {
				i++;
				tokens.add(new Token(Kind.RPAREN, ")", start, i));
			} else if (c == ',') {
				i++;
				tokens.add(new Token(Kind.COMMA, ",", start, i));
			} else {
				// Any other character is a one-character operator, except the pairs <=, >=, <>, !=
				// and ||: "a<>b" gives a, <> and b.
				i++;
				if (i < n) {
					String two = s.substring(start, i + 1);
					if (two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=")
							|| two.equals("||")) {
						i++;
					}
				}
				tokens.add(new Token(Kind.OP, s.substring(start, i), start, i));
			}
		}
		return tokens;
	}

	private static boolean isNameStart(char c) {
		// isLetter accepts letters of any script, so names need not be Latin.
		return Character.isLetter(c) || c == '_' || c == '$' || c == '@';
	}

	private static boolean isNamePart(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '@';
	}

	/**
	 * Splits on the commas that are outside parentheses. Empty parts are dropped.
	 */
	static List<String> splitTopLevel(String s) {
		List<String> parts = new ArrayList<>();
		// null gives an empty list; any other text is tokenized, so an unclosed string throws here
		// too.
		if (s == null) {
			return parts;
		}
		// Depth is counted over tokens, so commas inside strings never split: "a, 'x,y' b" gives
		// two parts. A stray ")" drives the depth below zero, after which no comma splits.
		int depth = 0;
		int last = 0;
		for (Token t : tokenize(s)) {
			if (t.kind == Kind.LPAREN) {
				depth++;
			} else if (t.kind == Kind.RPAREN) {
				depth--;
			} else if (t.kind == Kind.COMMA && depth == 0) {
				addPart(parts, s.substring(last, t.start));
				last = t.end;
			}
		}
		// The text after the last top-level comma is the final part; a trailing comma leaves an
		// empty part, which is dropped.
		addPart(parts, s.substring(last));
		return parts;
	}

	private static void addPart(List<String> parts, String part) {
		part = part.trim();
		if (part.length() > 0) {
			parts.add(part);
		}
	}

	/**
	 * The tokens without white space.
	 */
	static List<Token> solid(List<Token> tokens) {
		List<Token> list = new ArrayList<>(tokens.size());
		for (Token t : tokens) {
			if (t.kind != Kind.WS) {
				list.add(t);
			}
		}
		return list;
	}
}
