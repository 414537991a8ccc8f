/* Stand-in for the host platform's in-memory data set engine (kd.bos.algo.dataset): how the engine
 * orders values and matches join keys. */
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.regex.Pattern;

/**
 * Value helpers shared by the sort and the joins.
 */
public final class RowValues {

	/** A whole number written the way Long.toString writes it, e.g. "1001" but not "01" or "+1". */
	private static final Pattern CANONICAL_LONG = Pattern.compile("0|-?[1-9][0-9]{0,18}");

	private RowValues() {
	}

	/**
	 * The form of a value under which join keys are matched: integral numbers of any type and
	 * whole-number strings such as "1001" become a Long, so a bigint key meets a varchar key holding
	 * the same number. Other decimals lose their trailing zeros; anything else is kept as it is.
	 */
	public static Object joinKey(Object value) {
		if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
			return ((Number) value).longValue();
		}
		if (value instanceof BigDecimal) {
			BigDecimal decimal = ((BigDecimal) value).stripTrailingZeros();
			return decimal.scale() <= 0 && decimal.precision() - decimal.scale() <= 18 ? (Object) decimal.longValueExact()
					: decimal;
		}
		if (value instanceof BigInteger) {
			BigInteger integer = (BigInteger) value;
			return integer.bitLength() < 64 ? (Object) integer.longValue() : integer;
		}
		if (value instanceof String && CANONICAL_LONG.matcher((String) value).matches()) {
			return Long.valueOf((String) value);
		}
		return value;
	}

	/**
	 * Ascending order with null first. Numbers compare by value whatever their types; values of
	 * one comparable kind use their natural order; anything else compares as text.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static int compare(Object left, Object right) {
		if (left == right) {
			return 0;
		}
		if (left == null) {
			return -1;
		}
		if (right == null) {
			return 1;
		}
		if (left instanceof Number && right instanceof Number) {
			if (isIntegral(left) && isIntegral(right)) {
				return Long.compare(((Number) left).longValue(), ((Number) right).longValue());
			}
			return toDecimal((Number) left).compareTo(toDecimal((Number) right));
		}
		if (left instanceof Comparable && (left.getClass().isInstance(right) || right.getClass().isInstance(left))) {
			return ((Comparable) left).compareTo(right);
		}
		return String.valueOf(left).compareTo(String.valueOf(right));
	}

	private static boolean isIntegral(Object value) {
		return value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte;
	}

	private static BigDecimal toDecimal(Number value) {
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (isIntegral(value)) {
			return BigDecimal.valueOf(value.longValue());
		}
		return new BigDecimal(value.toString());
	}
}
