/* Stand-in for the host platform's entity properties (kd.bos.entity.property): an entry property, looked up by name by the ORM. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The property holding the rows of an entry or sub-entry (an EntryType or SubEntryType).
 */
public class EntryProp extends DynamicCollectionProperty {

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
