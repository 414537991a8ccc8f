/* Stand-in for the host platform's entity model (kd.bos.entity): the type of a referenced entity, looked up by name by the ORM. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The type of an entity referenced by another one.
 */
public class RefEntityType extends DynamicObjectType {

    public RefEntityType(String name) {
        super(name);
    }
}
