/* Stand-in for the host platform's entity metadata (kd.bos.dataentity.metadata): a property with its own join. */
package kd.bos.dataentity.metadata;

/**
 * A property that declares its own join: the parent-side foreign-key property and the sub-side
 * property it joins to.
 */
public interface IJoinProperty extends IDataEntityProperty {

    IDataEntityProperty getFKProperty();

    IDataEntityProperty getJoinProperty();
}
