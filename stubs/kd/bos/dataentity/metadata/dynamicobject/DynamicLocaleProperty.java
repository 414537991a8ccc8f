/* Stand-in for the host platform's entity metadata (kd.bos.dataentity.metadata.dynamicobject): the multi-language collection property. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;

/**
 * The multi-language collection of an entity (by convention named "multilanguagetext"). Its item
 * type holds "pkid" (primary key), "localeid" (column FLocaleId) and the translated columns; its
 * table ("&lt;main table&gt;_L") is joined by the owner's primary-key column.
 */
public class DynamicLocaleProperty extends DynamicCollectionProperty {

    public DynamicLocaleProperty(String name, DynamicObjectType itemType) {
        super(name, itemType, LocaleDynamicObjectCollection.class);
    }
}
