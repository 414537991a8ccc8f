/* Stand-in for the host platform's entity data model (kd.bos.dataentity.entity): the dynamic data entity. */
package kd.bos.dataentity.entity;

import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * A data entity described by a {@link DynamicObjectType}. It holds one value per property of its
 * type, addressed by position (the order of the type's properties), by property or by name
 * (ignoring case). A property of another type with the same name addresses the same value, so
 * objects of a type and of its clone can exchange values.
 * <p>
 * Changes made outside {@link #beginInit()}/{@link #endInit()} mark the property dirty in the
 * {@link DataEntityState} and end the object's shared (cached) status. The value of a collection
 * property is a live {@link DynamicObjectCollection} whose parent is this object; it is created
 * on first access through {@link #get(IDataEntityProperty)}.
 */
public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType dataEntityType;

    private Object[] values;

    private final DataEntityState dataEntityState;

    private Object parent;

    private boolean shared;

    private int initCount;

    /**
     * A new object with the default values of its simple properties.
     */
    public DynamicObject(DynamicObjectType type) {
        this(type, (Object) null);
    }

    /**
     * A new object with the default values of its simple properties and, when pk is not null,
     * that primary key.
     */
    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type, false);
        if (pk != null) {
            ISimpleProperty pkProperty = type.getPrimaryKey();
            if (pkProperty == null) {
                throw new IllegalArgumentException("Entity " + type.getName() + " has no primary key.");
            }
            beginInit();
            try {
                pkProperty.setValueFast(this, pk);
            } finally {
                endInit();
            }
        }
    }

    /**
     * A new object.
     *
     * @param queryObject true for an object that is filled from query rows: default values are
     *                    not applied
     */
    public DynamicObject(DynamicObjectType type, boolean queryObject) {
        if (type == null) {
            throw new IllegalArgumentException("The entity type of a DynamicObject must not be null.");
        }
        this.dataEntityType = type;
        this.dataEntityState = new DataEntityState(this);
        DataEntityPropertyCollection properties = type.getProperties();
        this.values = new Object[properties.size()];
        if (!queryObject) {
            for (int i = 0; i < values.length; i++) {
                IDataEntityProperty p = properties.get(i);
                if (p instanceof DynamicSimpleProperty) {
                    values[i] = ((DynamicSimpleProperty) p).getDefaultValue();
                }
            }
        }
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return dataEntityType;
    }

    @Override
    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    /** The stored values, read without creating collections. */
    public DataStorage getDataStorage() {
        return property -> {
            int index = indexOf(property);
            return index < values.length ? values[index] : null;
        };
    }

    /** Suspends dirty tracking until the matching {@link #endInit()} (calls nest). */
    public void beginInit() {
        initCount++;
    }

    public void endInit() {
        if (initCount > 0) {
            initCount--;
        }
    }

    /** The owner of this object when it is a row of a collection, else null. */
    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }

    /** Whether the object is held by a shared cache and unchanged since. */
    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    /** The value of the property at this position (the raw value; a collection is not created). */
    public Object get(int index) {
        checkIndex(index);
        return index < values.length ? values[index] : null;
    }

    /**
     * The value of the property. A collection property gives its live collection, created when
     * absent.
     */
    public Object get(IDataEntityProperty property) {
        return getValue(indexOf(property));
    }

    /** The value of the property with this name (ignoring case). */
    public Object get(String propertyName) {
        return getValue(indexOf(propertyName));
    }

    public void set(int index, Object value) {
        checkIndex(index);
        ensureCapacity();
        Object old = values[index];
        values[index] = value;
        if (value instanceof DynamicObjectCollection
                && dataEntityType.getProperties().get(index) instanceof DynamicCollectionProperty) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        if (initCount == 0 && !Objects.equals(old, value)) {
            dataEntityState.setDirty(index, true);
            shared = false;
        }
    }

    public void set(IDataEntityProperty property, Object value) {
        set(indexOf(property), value);
    }

    public void set(String propertyName, Object value) {
        set(indexOf(propertyName), value);
    }

    /** The value as text (its toString), or null. */
    public String getString(String propertyName) {
        Object value = get(propertyName);
        return value == null ? null : value.toString();
    }

    /** The referenced object of a complex property. */
    public DynamicObject getDynamicObject(String propertyName) {
        return (DynamicObject) get(propertyName);
    }

    /** The live collection of a collection property, created when absent. */
    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return (DynamicObjectCollection) get(property);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String propertyName) {
        return (DynamicObjectCollection) get(propertyName);
    }

    private Object getValue(int index) {
        ensureCapacity();
        Object value = values[index];
        if (value == null) {
            IDataEntityProperty own = dataEntityType.getProperties().get(index);
            if (own instanceof DynamicCollectionProperty) {
                value = ((DynamicCollectionProperty) own).createCollection(this);
                values[index] = value;
            }
        }
        return value;
    }

    private int indexOf(IDataEntityProperty property) {
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        int index = properties.indexOf(property);
        if (index < 0) {
            index = properties.indexOfName(property.getName());
        }
        if (index < 0) {
            throw new IllegalArgumentException("Entity " + dataEntityType.getName() + " has no property "
                    + property.getName() + ".");
        }
        return index;
    }

    private int indexOf(String propertyName) {
        int index = dataEntityType.getProperties().indexOfName(propertyName);
        if (index < 0) {
            throw new IllegalArgumentException("Entity " + dataEntityType.getName() + " has no property "
                    + propertyName + ".");
        }
        return index;
    }

    private void checkIndex(int index) {
        int size = dataEntityType.getProperties().size();
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Property index " + index + " out of " + size + " properties of "
                    + dataEntityType.getName() + ".");
        }
    }

    /** Properties registered after the object was created get empty slots. */
    private void ensureCapacity() {
        int size = dataEntityType.getProperties().size();
        if (values.length < size) {
            values = java.util.Arrays.copyOf(values, size);
        }
    }

    @Override
    public String toString() {
        ISimpleProperty pk = dataEntityType.getPrimaryKey();
        return dataEntityType.getName() + (pk == null ? "" : "(" + getPkValue() + ")");
    }
}
