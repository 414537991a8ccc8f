/* Stand-in for the host platform's entity data model (kd.bos.dataentity.entity): locale rows. */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The value of a multi-language (locale) collection property: one row per language, holding
 * "pkid", "localeid" and the translated columns.
 */
public class LocaleDynamicObjectCollection extends DynamicObjectCollection {

    private static final long serialVersionUID = 1L;

    public LocaleDynamicObjectCollection(DynamicObjectType dynamicObjectType, Object parent) {
        super(dynamicObjectType, parent);
    }
}
