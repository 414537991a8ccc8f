/* Stand-in for the host platform's entity metadata (kd.bos.dataentity.metadata.dynamicobject): a collection property. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.lang.reflect.InvocationTargetException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * A property whose value is a collection of rows of its item type (an entry, a multi-select base
 * data list). The property type is the collection class; {@code MulBasedataDynamicObjectCollection}
 * marks a multi-select base data property. The rows live in the item type's table, whose column
 * named like the owner's primary-key column holds the owner's primary key.
 */
public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {

    private DynamicObjectType itemType;

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        this(name, itemType, DynamicObjectCollection.class);
    }

    /**
     * @param collectionType the class of the value: DynamicObjectCollection or a subclass with a
     *                       (DynamicObjectType, Object) constructor
     */
    public DynamicCollectionProperty(String name, DynamicObjectType itemType,
            Class<? extends DynamicObjectCollection> collectionType) {
        super(name, collectionType);
        this.itemType = itemType;
    }

    @Override
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    /** Null: the item table's column holding the owner's primary key is named like that key's column. */
    @Override
    public String getFkFieldName() {
        return null;
    }

    /** A new, empty value for an owner. */
    public DynamicObjectCollection createCollection(DynamicObject owner) {
        try {
            return (DynamicObjectCollection) getPropertyType()
                    .getConstructor(DynamicObjectType.class, Object.class).newInstance(itemType, owner);
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException
                | InvocationTargetException e) {
            throw new IllegalStateException("Cannot create the value of " + getName() + ".", e);
        }
    }

    /** The copy owns a copy of the item type when the item type belongs to this property's type. */
    @Override
    protected DynamicProperty copy(IDataEntityType newParent) {
        DynamicCollectionProperty copy = (DynamicCollectionProperty) super.copy(newParent);
        if (itemType != null && itemType.getParent() == getParent()) {
            copy.itemType = (DynamicObjectType) itemType.clone();
            copy.itemType.setParent(newParent);
        }
        return copy;
    }
}
