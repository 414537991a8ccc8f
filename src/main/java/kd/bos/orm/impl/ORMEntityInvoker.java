package kd.bos.orm.impl;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The source of entity metadata for ORMConfiguration. The host's implementation is loaded by
 * name; another one can be installed with {@link ORMConfiguration#setEntityMetaProvider}.
 */
public interface ORMEntityInvoker {

    /**
     * The runtime type of an entity. The caller clones it before use.
     *
     * @throws RuntimeException when no entity has this name
     */
    DynamicObjectType getDataEntityType(String entityName);

    /**
     * An independent copy of a type, with its own property collection.
     */
    IDataEntityType cloneDataEntityType(IDataEntityType dt);

    /**
     * The name of the base data entity a reference property points to, or null when it points to
     * none.
     */
    String getBaseDataEntityName(IComplexProperty basedataProperty);

    /**
     * The item type of a multi-select base data property; null when the property (which may be
     * null) is not one.
     */
    IDataEntityType getMulBasedataPropDataEntityType(IDataEntityProperty property);
}
