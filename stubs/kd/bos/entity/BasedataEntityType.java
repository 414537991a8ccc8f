/* Stand-in for the host platform's entity model (kd.bos.entity): the type of base data, looked up by name by the ORM. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The type of base (master) data: entities that bills reference, such as materials.
 */
public class BasedataEntityType extends DynamicObjectType {

    public BasedataEntityType(String name) {
        super(name);
    }
}
