/*
 * Bundles a base data entity name, a join property and a compared value into a serializable filter
 * value. The name and the property are fixed at construction; only the value can change, through
 * setValue.
 */
package kd.bos.orm.query;

import java.io.Serializable;

/**
 * Filter value for a multi-type base data property: the concrete base data entity, the property
 * (relative to the root) that holds the reference, and the compared value(s).
 */
public class MultiBaseDataFilterValue implements Serializable {

	private static final long serialVersionUID = -4482036871906640183L;

	private final String baseDataName;
	private final String joinProperty;
	/**
	 * Left non-final so setValue can replace it, for example when the value is converted.
	 */
	private Object value;

	public MultiBaseDataFilterValue(String baseDataName, String joinProperty, Object value) {
		this.baseDataName = baseDataName;
		this.joinProperty = joinProperty;
		this.value = value;
	}

	public String getBaseDataName() {
		return baseDataName;
	}

	public String getJoinProperty() {
		return joinProperty;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// Renders as name(property): followed by QFilter.valueToString of the value.
		return baseDataName + '(' + joinProperty + "):" + QFilter.valueToString(value);
	}
}
