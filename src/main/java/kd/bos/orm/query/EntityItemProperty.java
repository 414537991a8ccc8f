/*
 * Pairs a metadata property with the EntityItem that owns it, taking the name from the property.
 * The owner is the only part that can change: replaceFullPropertiesEntityItem swaps it, so
 * getEntityItem may return a different item later.
 */
package kd.bos.orm.query;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * A property of an {@link EntityItem}: the owning item and the metadata property.
 */
public class EntityItemProperty {

	/**
	 * Not final, because replaceFullPropertiesEntityItem reassigns it after construction.
	 */
	private EntityItem entityItem;

	private final IDataEntityProperty propertyType;

	public EntityItemProperty(EntityItem entityItem, IDataEntityProperty propertyType,
			Map<String, IDataEntityType> entityTypeCache) {
		this.entityItem = entityItem;
		this.propertyType = propertyType;
	}

	public String getPropertyName() {
		return propertyType.getName();
	}

	public IDataEntityProperty getPropertyType() {
		return propertyType;
	}

	public EntityItem getEntityItem() {
		return entityItem;
	}

	/**
	 * Re-points the property at the item that took over the properties of a fully loaded type.
	 */
	void replaceFullPropertiesEntityItem(EntityItem item) {
		this.entityItem = item;
	}

	@Override
	public String toString() {
		// The output depends on EntityItem's own toString followed by a dot and the property name.
		return entityItem + "." + getPropertyName();
	}
}
