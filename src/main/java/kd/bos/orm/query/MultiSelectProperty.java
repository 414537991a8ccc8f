/*
 * A simple property whose parent is fixed at construction, so anything that reads getParent
 * reaches the owning type supplied by the caller and not whatever the base class would report.
 */
package kd.bos.orm.query;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * Synthetic simple property: the owner's primary key column inside a multi-select base data
 * table. Its parent is the owning entity type.
 */
public class MultiSelectProperty extends DynamicSimpleProperty {

	private final IDataEntityType parent;

	/**
	 * The name, type and default go to the base property unchanged; parent may be null, and
	 * getParent then returns null.
	 */
	public MultiSelectProperty(String name, Class<?> propertyType, Object defaultValue, IDataEntityType parent) {
		super(name, propertyType, defaultValue);
		this.parent = parent;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}
}
