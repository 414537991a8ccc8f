/* Stand-in for the host platform's in-memory data set engine (kd.bos.algo.dataset): tells the value type
 * of the expression forms callers pass (literals, columns, + - * / with parentheses, concat(...)). */
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.Literal;

/**
 * Types: a whole number is Integer (Long or BigDecimal when larger), a decimal number BigDecimal, a
 * quoted text String, true/false Boolean, null Null; a column has its field's type; concat gives
 * String; arithmetic gives the widest numeric operand type (Integer, Long, BigDecimal, Double), or
 * Null when an operand is Null.
 */
public class ExprParser {

	private static final List<DataType> NUMERIC_ORDER = List.of(DataType.IntegerType, DataType.LongType,
			DataType.BigDecimalType, DataType.DoubleType);

	private final RowMeta columns;
	private List<String> tokens;
	private int position;

	public ExprParser(RowMeta columns) {
		this.columns = columns;
	}

	/**
	 * @throws IllegalArgumentException for text outside the known forms
	 */
	public Expr parse(String expr) {
		tokens = tokenize(expr);
		position = 0;
		Expr parsed = additive();
		if (position < tokens.size()) {
			throw unsupported(expr);
		}
		return parsed;
	}

	private Expr additive() {
		Expr expr = multiplicative();
		while ("+".equals(peek()) || "-".equals(peek())) {
			position++;
			expr = arithmetic(expr, multiplicative());
		}
		return expr;
	}

	private Expr multiplicative() {
		Expr expr = unary();
		while ("*".equals(peek()) || "/".equals(peek())) {
			position++;
			expr = arithmetic(expr, unary());
		}
		return expr;
	}

	private Expr unary() {
		if ("-".equals(peek())) {
			position++;
			Expr operand = unary();
			return arithmetic(operand, operand);
		}
		return primary();
	}

	private Expr primary() {
		String token = peek();
		if (token == null) {
			throw unsupported("end of expression");
		}
		position++;
		char first = token.charAt(0);
		if (first == '(') {
			Expr inner = additive();
			expect(")");
			return inner;
		}
		if (first == '\'') {
			return new Literal(token.substring(1, token.length() - 1).replace("''", "'"), DataType.StringType);
		}
		if (Character.isDigit(first) || first == '.') {
			return number(token);
		}
		if (Character.isLetter(first) || first == '_') {
			String lower = token.toLowerCase(Locale.ENGLISH);
			if ("(".equals(peek())) {
				if (!"concat".equals(lower)) {
					throw unsupported(token + "(...)");
				}
				position++;
				if (!")".equals(peek())) {
					additive();
					while (",".equals(peek())) {
						position++;
						additive();
					}
				}
				expect(")");
				return typed(DataType.StringType);
			}
			if ("true".equals(lower) || "false".equals(lower)) {
				return new Literal(Boolean.valueOf(lower), DataType.BooleanType);
			}
			if ("null".equals(lower)) {
				return new Literal(null, DataType.NullType);
			}
			Field field = columns.getField(token, false);
			if (field == null) {
				throw unsupported(token);
			}
			return typed(field.getDataType());
		}
		throw unsupported(token);
	}

	private static Expr number(String token) {
		if (token.indexOf('.') >= 0) {
			return new Literal(new BigDecimal(token), DataType.BigDecimalType);
		}
		BigDecimal value = new BigDecimal(token);
		if (value.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0) {
			return new Literal(value.intValue(), DataType.IntegerType);
		}
		if (value.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0) {
			return new Literal(value.longValue(), DataType.LongType);
		}
		return new Literal(value, DataType.BigDecimalType);
	}

	private static Expr arithmetic(Expr left, Expr right) {
		DataType leftType = left.getDataType();
		DataType rightType = right.getDataType();
		if (leftType == DataType.NullType || rightType == DataType.NullType) {
			return typed(DataType.NullType);
		}
		int leftRank = NUMERIC_ORDER.indexOf(leftType);
		int rightRank = NUMERIC_ORDER.indexOf(rightType);
		if (leftRank < 0 || rightRank < 0) {
			throw new IllegalArgumentException("arithmetic on " + leftType + " and " + rightType);
		}
		return typed(NUMERIC_ORDER.get(Math.max(leftRank, rightRank)));
	}

	private static Expr typed(DataType dataType) {
		return new Expr() {

			@Override
			public DataType getDataType() {
				return dataType;
			}
		};
	}

	private String peek() {
		return position < tokens.size() ? tokens.get(position) : null;
	}

	private void expect(String token) {
		if (!token.equals(peek())) {
			throw unsupported("missing " + token);
		}
		position++;
	}

	private static IllegalArgumentException unsupported(String text) {
		return new IllegalArgumentException("unsupported expression: " + text);
	}

	/** Quoted texts, numbers, names (with dots) and one-character symbols. */
	private static List<String> tokenize(String expr) {
		List<String> tokens = new ArrayList<>();
		int i = 0;
		while (i < expr.length()) {
			char c = expr.charAt(i);
			int start = i;
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			if (c == '\'') {
				i++;
				while (i < expr.length() && (expr.charAt(i) != '\'' || (i + 1 < expr.length() && expr.charAt(i + 1) == '\''))) {
					i += expr.charAt(i) == '\'' ? 2 : 1;
				}
				if (i >= expr.length()) {
					throw unsupported(expr);
				}
				i++;
			} else if (Character.isDigit(c) || c == '.') {
				while (i < expr.length() && (Character.isDigit(expr.charAt(i)) || expr.charAt(i) == '.')) {
					i++;
				}
			} else if (Character.isLetter(c) || c == '_') {
				while (i < expr.length() && (Character.isLetterOrDigit(expr.charAt(i)) || expr.charAt(i) == '_'
						|| expr.charAt(i) == '.')) {
					i++;
				}
			} else if ("+-*/(),".indexOf(c) >= 0) {
				i++;
			} else {
				throw unsupported(expr);
			}
			tokens.add(expr.substring(start, i));
		}
		return tokens;
	}
}
