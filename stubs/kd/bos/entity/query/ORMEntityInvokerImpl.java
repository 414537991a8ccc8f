/* Stand-in for the host's metadata service (kd.bos.entity.query), loaded by name by the ORM: it knows the entity types a caller registers here. */
package kd.bos.entity.query;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.ORMEntityInvoker;
import kd.bos.orm.query.EntityNotExistsException;

/**
 * The metadata service: it answers from the entity types registered with
 * {@link #register(DynamicObjectType...)} (by name, ignoring case). An unknown name throws, as
 * a missing entity does. A reference property points to its complex type's entity; a collection
 * property whose value class is {@link MulBasedataDynamicObjectCollection} is a multi-select
 * base data property.
 */
public class ORMEntityInvokerImpl implements ORMEntityInvoker {

    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    /** Makes entity types known by their names (replacing types of the same name). */
    public static void register(DynamicObjectType... types) {
        for (DynamicObjectType type : types) {
            TYPES.put(type.getName().toLowerCase(Locale.ENGLISH), type);
        }
    }

    /** Forgets every registered type. */
    public static void clear() {
        TYPES.clear();
    }

    @Override
    public DynamicObjectType getDataEntityType(String entityName) {
        DynamicObjectType type = entityName == null ? null : TYPES.get(entityName.toLowerCase(Locale.ENGLISH));
        if (type == null) {
            throw new EntityNotExistsException("Entity " + entityName + " does not exist.");
        }
        return type;
    }

    @Override
    public IDataEntityType cloneDataEntityType(IDataEntityType dt) {
        try {
            return (IDataEntityType) dt.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("clone error", e);
        }
    }

    @Override
    public String getBaseDataEntityName(IComplexProperty basedataProperty) {
        IDataEntityType type = basedataProperty.getComplexType();
        return type == null ? null : type.getName();
    }

    @Override
    public IDataEntityType getMulBasedataPropDataEntityType(IDataEntityProperty property) {
        if (property instanceof ICollectionProperty && property.getPropertyType() != null
                && MulBasedataDynamicObjectCollection.class.isAssignableFrom(property.getPropertyType())) {
            return ((ICollectionProperty) property).getItemType();
        }
        return null;
    }
}
