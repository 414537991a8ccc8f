/* Stand-in for the host platform's entity metadata (kd.bos.dataentity.metadata): a reference property. */
package kd.bos.dataentity.metadata;

/**
 * A reference to another entity (base data). Its alias is the foreign-key column holding the
 * referenced object's primary key.
 */
public interface IComplexProperty extends IDataEntityProperty {

    /** The referenced entity type, or null when it is not fixed. */
    IDataEntityType getComplexType();
}
