/* Stand-in for the host platform's entity properties (kd.bos.entity.property): the type field of a multi-type base data reference, called by name by the ORM. */
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * The type field of an {@link ItemClassProp}: its value (a String) is the base data entity name
 * the row references; {@link #getItemTypes()} lists the allowed base data types.
 */
public class ItemClassTypeProp extends DynamicSimpleProperty {

    private final Map<String, DynamicObjectType> itemTypes = new LinkedHashMap<>();

    public ItemClassTypeProp(String name, DynamicObjectType... itemTypes) {
        super(name, String.class, null);
        for (DynamicObjectType t : itemTypes) {
            this.itemTypes.put(t.getName(), t);
        }
    }

    /** The allowed base data types by entity name. */
    public Map<String, DynamicObjectType> getItemTypes() {
        return itemTypes;
    }
}
