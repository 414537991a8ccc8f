/* Stand-in for the host platform's entity metadata (kd.bos.dataentity.metadata.database): a mapped column. */
package kd.bos.dataentity.metadata.database;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A column of a {@link DbMetadataTable} and the property it maps to. There are three kinds:
 * the primary-key column, the column holding the owner's primary key in an item table
 * ({@link #isParentRelation()}, possibly without property), and value columns (a simple
 * property, or a reference property whose column holds the referenced object's primary key,
 * {@link #isReference()}).
 */
public class DbMetadataColumn {

    private final String name;

    private final IDataEntityProperty property;

    private final Class<?> javaType;

    private final boolean primaryKey;

    private final boolean parentRelation;

    private DbMetadataTable table;

    DbMetadataColumn(String name, IDataEntityProperty property, ISimpleProperty typeSource, boolean primaryKey,
            boolean parentRelation) {
        this.name = name;
        this.property = property;
        this.primaryKey = primaryKey;
        this.parentRelation = parentRelation;
        this.javaType = typeSource == null ? Object.class : typeSource.getPropertyType();
    }

    /** A column of a property: its own type, or the referenced type's primary-key type. */
    static DbMetadataColumn of(IDataEntityProperty property, boolean primaryKey) {
        ISimpleProperty typeSource = null;
        if (property instanceof ISimpleProperty) {
            typeSource = (ISimpleProperty) property;
        } else if (property instanceof IComplexProperty) {
            IDataEntityType complexType = ((IComplexProperty) property).getComplexType();
            typeSource = complexType == null ? null : complexType.getPrimaryKey();
        }
        return new DbMetadataColumn(property.getAlias(), property, typeSource, primaryKey, false);
    }

    /** The column name. */
    public String getName() {
        return name;
    }

    public DbMetadataTable getTable() {
        return table;
    }

    void setTable(DbMetadataTable table) {
        this.table = table;
    }

    /** The mapped property; null for a parent-relation column no property maps to. */
    public IDataEntityProperty getProperty() {
        return property;
    }

    /** The Java type of the column's values. */
    public Class<?> getJavaType() {
        return javaType;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    /** Whether the column holds the owner's primary key (an item table's foreign key). */
    public boolean isParentRelation() {
        return parentRelation;
    }

    /** Whether the column holds a referenced object's primary key. */
    public boolean isReference() {
        return property instanceof IComplexProperty;
    }

    /**
     * The value to store for a data entity (a row of this column's table): for a parent-relation
     * column the primary key of the row's owner, for a reference column the referenced object's
     * primary key (or the value itself when it is not an object), else the property value.
     */
    public Object getValue(Object dataEntity) {
        if (parentRelation) {
            Object owner = ((DynamicObject) dataEntity).getParent();
            return owner instanceof DataEntityBase ? ((DataEntityBase) owner).getPkValue() : null;
        }
        Object value = property.getValueFast(dataEntity);
        if (isReference() && value instanceof DataEntityBase) {
            return ((DataEntityBase) value).getPkValue();
        }
        return value;
    }

    /**
     * Puts a stored value into a data entity. A parent-relation column without property is
     * skipped (the owner is given by the collection the row is in). A reference column gets an
     * object of the referenced type holding only the primary key (null for a null, empty or 0
     * key), or the raw key when the referenced type is not fixed.
     */
    public void setValue(Object dataEntity, Object value) {
        if (property == null) {
            return;
        }
        if (isReference()) {
            if (value == null || "".equals(value) || (value instanceof Number && ((Number) value).longValue() == 0)) {
                value = null;
            } else {
                IDataEntityType complexType = ((IComplexProperty) property).getComplexType();
                if (complexType instanceof DynamicObjectType) {
                    value = new DynamicObject((DynamicObjectType) complexType, value);
                }
            }
        }
        property.setValueFast(dataEntity, value);
    }

    @Override
    public String toString() {
        return (table == null ? "" : table.getName() + ".") + name;
    }
}
