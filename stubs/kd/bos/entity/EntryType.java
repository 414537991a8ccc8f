/* Stand-in for the host platform's entity model (kd.bos.entity): the type of entry rows, looked up by name by the ORM. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The type of the rows of an entry (a one-to-many child of a bill) stored in its own table.
 * Its parent is the owning type.
 */
public class EntryType extends DynamicObjectType {

    public EntryType(String name) {
        super(name);
    }
}
