/*
 * Holds one parsed order-by term and renders it back as text. The owning path is lower-cased on
 * construction and can be moved to another object by replacing the term's single property.
 */
package kd.bos.orm.query.multi;

/**
 * One order-by term: its expression, the lower-case object path that owns it, and the ordering
 * ("asc", "desc" or null when not given).
 */
public class OrderByInfo {

	private final PropertySegExpress propertySegExpress;

	/**
	 * Not final, because replaceWhenOneProperty moves the term to another object.
	 */
	private String fullObjectName;

	private final String ordering;

	public OrderByInfo(PropertySegExpress propertySegExpress, String fullObjectName, String ordering) {
		this.propertySegExpress = propertySegExpress;
		this.fullObjectName = fullObjectName == null ? null : fullObjectName.toLowerCase();
		this.ordering = ordering;
	}

	public PropertySegExpress getPropertySegExpress() {
		return propertySegExpress;
	}

	public String getFullObjectName() {
		return fullObjectName;
	}

	public String getOrdering() {
		return ordering;
	}

	/**
	 * Replaces the single property of the expression by the given field; the term then belongs to
	 * that field's object.
	 */
	public void replaceWhenOneProperty(PropertyField pf) {
		propertySegExpress.replaceWhenOneProperty(pf);
		// The new owner is the field's path as given, without lower-casing.
		fullObjectName = pf.getFullObjectName();
	}

	/**
	 * "&lt;expression&gt;" or "&lt;expression&gt; &lt;ordering&gt;".
	 */
	@Override
	public String toString() {
		if (ordering == null) {
			return propertySegExpress.toString();
		}
		// Example: expression name with ordering desc gives "name desc".
		return propertySegExpress.toString() + ' ' + ordering;
	}
}
