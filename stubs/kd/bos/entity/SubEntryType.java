/* Stand-in for the host platform's entity model (kd.bos.entity): the type of sub-entry rows, looked up by name by the ORM. */
package kd.bos.entity;

/**
 * The type of the rows of a sub-entry (an entry of an entry row). Its parent is the entry type.
 */
public class SubEntryType extends EntryType {

    public SubEntryType(String name) {
        super(name);
    }
}
