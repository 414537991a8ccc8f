/* Stand-in for the host platform's entity metadata (kd.bos.dataentity.metadata.dynamicobject): the base of dynamic properties. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * A property of a {@link DynamicObjectType}: name, column (alias), owning type, value type,
 * split-table group and storage flags. Its value lives in the {@link DynamicObject}.
 */
public class DynamicProperty implements IDataEntityProperty, Cloneable {

    private final String name;

    private String alias;

    private IDataEntityType parent;

    private final Class<?> propertyType;

    private String tableGroup;

    private boolean enableNull = true;

    protected DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    /** Sets the column name. */
    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    protected void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    @Override
    public String getTableGroup() {
        return tableGroup;
    }

    /** Puts the property into the split table "&lt;table&gt;_&lt;group&gt;". */
    public void setTableGroup(String tableGroup) {
        this.tableGroup = tableGroup;
    }

    /** False: every property of this model that has an alias is stored. */
    @Override
    public boolean isDbIgnore() {
        return false;
    }

    @Override
    public boolean isEnableNull() {
        return enableNull;
    }

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }

    @Override
    public Object getValueFast(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(this);
    }

    @Override
    public void setValueFast(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(this, value);
    }

    /** A copy of this property belonging to another type. */
    protected DynamicProperty copy(IDataEntityType newParent) {
        try {
            DynamicProperty copy = (DynamicProperty) super.clone();
            copy.parent = newParent;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
