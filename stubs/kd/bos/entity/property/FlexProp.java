/* Stand-in for the host platform's entity properties (kd.bos.entity.property): a flexible field, compared by name by the ORM. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A flexible field: a reference to a base data type.
 */
public class FlexProp extends DynamicComplexProperty {

    public FlexProp(String name, DynamicObjectType complexType) {
        super(name, complexType);
    }
}
