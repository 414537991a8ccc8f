/* Stand-in for the host platform's entity metadata (kd.bos.dataentity.metadata.dynamicobject): the type of dynamic objects. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * The runtime type of {@code DynamicObject}s: an entity name, its table (alias), its database
 * route, and its properties in registration order. The primary key is the first simple
 * property flagged as primary key.
 * <p>
 * Registering a collection property makes this type the parent of the property's item type
 * (when it has none yet). An item type without own route key uses its parent's.
 * {@link #clone()} gives an independent copy: own property objects, own item types of
 * collection properties; referenced (complex) types are shared.
 */
public class DynamicObjectType implements IDataEntityType, Cloneable {

    private final String name;

    private String alias;

    private String dbRouteKey;

    private IDataEntityType parent;

    private DataEntityPropertyCollection properties;

    private ISimpleProperty primaryKey;

    public DynamicObjectType(String name) {
        this.name = name;
        this.properties = new DataEntityPropertyCollection(this);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    /** Sets the table name. */
    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public String getDBRouteKey() {
        if (dbRouteKey == null && parent != null) {
            return parent.getDBRouteKey();
        }
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    /** The entity name: no type here is an extension of another. */
    @Override
    public String getExtendName() {
        return name;
    }

    /** The cache partition flag; none, so all objects of the type share one cache region. */
    public String getCacheFlag() {
        return null;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    protected void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        ISimpleProperty pk = primaryKey;
        if (pk != null && pk.isPrimaryKey() && properties.indexOf(pk) >= 0) {
            return pk;
        }
        for (IDataEntityProperty p : properties) {
            if (p instanceof ISimpleProperty && ((ISimpleProperty) p).isPrimaryKey()) {
                primaryKey = (ISimpleProperty) p;
                return primaryKey;
            }
        }
        return null;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    @Override
    public PkSnapshotSet getPkSnapshot(Object dataEntity) {
        if (dataEntity instanceof DataEntityBase) {
            return ((DataEntityBase) dataEntity).getDataEntityState().getPkSnapshotSet();
        }
        return null;
    }

    /** No metadata versions are kept. */
    @Override
    public String getVersion() {
        return null;
    }

    /** No full-text index is kept. */
    @Override
    public boolean isFullIndexDataSynced() {
        return false;
    }

    /** Appends a simple property and makes this type its parent. */
    public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty property) {
        return register(property);
    }

    /** Appends a reference property and makes this type its parent. */
    public DynamicComplexProperty registerComplexProperty(DynamicComplexProperty property) {
        return register(property);
    }

    /**
     * Appends a collection property and makes this type its parent and, when it has none, the
     * parent of its item type.
     */
    public DynamicCollectionProperty registerCollectionProperty(DynamicCollectionProperty property) {
        DynamicObjectType itemType = property.getDynamicCollectionItemPropertyType();
        if (itemType != null && itemType.getParent() == null) {
            itemType.setParent(this);
        }
        return register(property);
    }

    private <T extends DynamicProperty> T register(T property) {
        property.setParent(this);
        properties.add(property);
        return property;
    }

    @Override
    public Object clone() {
        DynamicObjectType copy;
        try {
            copy = (DynamicObjectType) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        copy.primaryKey = null;
        copy.properties = new DataEntityPropertyCollection(copy);
        for (IDataEntityProperty p : properties) {
            copy.properties.add(p instanceof DynamicProperty ? ((DynamicProperty) p).copy(copy) : p);
        }
        return copy;
    }

    @Override
    public String toString() {
        return name;
    }
}
