/* Stand-in for the host platform's entity metadata (kd.bos.dataentity.metadata.clr): the plain (non-dynamic) entity type. */
package kd.bos.dataentity.metadata.clr;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * The entity type of plain data entities (not {@code DynamicObject}s). The project only tells it
 * apart from dynamic types, so no concrete kind is provided here.
 */
public abstract class DataEntityType implements IDataEntityType {

    @Override
    public abstract Object clone() throws CloneNotSupportedException;
}
