/* Stand-in for the host platform's entity properties (kd.bos.entity.property): a multi-type base data reference, compared and called by name by the ORM. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A reference whose base data type varies per row: a sibling (or ancestor's) type property, an
 * {@link ItemClassTypeProp} named by {@link #getTypePropName()}, holds the base data entity name
 * of each row. The complex type given here is the one used where a single type is needed.
 */
public class ItemClassProp extends DynamicComplexProperty {

    private final String typePropName;

    public ItemClassProp(String name, DynamicObjectType complexType, String typePropName) {
        super(name, complexType);
        this.typePropName = typePropName;
    }

    /** The name of the property holding each row's base data entity name. */
    public String getTypePropName() {
        return typePropName;
    }
}
