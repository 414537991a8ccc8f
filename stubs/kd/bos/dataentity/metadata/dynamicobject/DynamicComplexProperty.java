/* Stand-in for the host platform's entity metadata (kd.bos.dataentity.metadata.dynamicobject): a reference property. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;

/**
 * A reference to another entity (base data). Its value is the referenced {@link DynamicObject}
 * (or null); its alias is the foreign-key column, which holds the referenced object's primary
 * key.
 */
public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {

    private final DynamicObjectType complexType;

    public DynamicComplexProperty(String name, DynamicObjectType complexType) {
        super(name, DynamicObject.class);
        this.complexType = complexType;
    }

    @Override
    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return complexType;
    }
}
