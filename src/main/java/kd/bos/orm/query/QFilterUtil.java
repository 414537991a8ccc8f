/*
 * Breaks a filter value into its single values. flatten unwraps the supported containers into a
 * list, and getWithoutDuplicateInValues passes that list through a LinkedHashSet to drop repeats.
 * getValueSize hands counting to ORMUtil.
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.impl.ORMUtil;

/**
 * Helpers on filter values.
 */
public class QFilterUtil {

	private QFilterUtil() {
	}

	/**
	 * The distinct values of a filter value, in first-seen order: the elements of an array or
	 * iterable, the inner value of a MultiBaseDataFilterValue, the parameters of a QParameter, or
	 * the value itself; none for null.
	 */
	public static Object[] getWithoutDuplicateInValues(Object value) {
		// A LinkedHashSet keeps insertion order and judges duplicates by equals and hashCode, so
		// [3, 1, 3, 2] gives [3, 1, 2].
		Set<Object> set = new LinkedHashSet<>();
		for (Object v : flatten(value)) {
			set.add(v);
		}
		return set.toArray();
	}

	/**
	 * The number of values of a filter value (0 for null, 1 for a scalar), see
	 * {@link ORMUtil#getValueSize(Object)}.
	 */
	public static int getValueSize(Object value) {
		return ORMUtil.getValueSize(value);
	}

	private static List<Object> flatten(Object value) {
		List<Object> list = new ArrayList<>();
		if (value == null) {
			return list;
		} else if (value instanceof QParameter) {
			// QParameter is checked before the array case; only its parameters are taken and its
			// sql text is dropped.
			for (Object p : ((QParameter) value).getParameters()) {
				list.add(p);
			}
		} else if (value instanceof MultiBaseDataFilterValue) {
			// Recurses one level, so an inner array or list is expanded, but arrays nested inside
			// it are added as single elements.
			list.addAll(flatten(((MultiBaseDataFilterValue) value).getValue()));
		} else if (value.getClass().isArray()) {
			// Reflection also reads primitive arrays: an int[] {1, 2} yields the boxed Integers 1
			// and 2.
			int n = Array.getLength(value);
			for (int i = 0; i < n; i++) {
				list.add(Array.get(value, i));
			}
		} else if (value instanceof Iterable) {
			for (Object v : (Iterable<?>) value) {
				list.add(v);
			}
		} else {
			list.add(value);
		}
		return list;
	}
}
