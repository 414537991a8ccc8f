/* Stand-in for the host platform's entity data model (kd.bos.dataentity.entity): the change state of a data entity. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * The change state of one {@link DynamicObject}: which properties changed since it was loaded
 * (or created), whether it came from the database, and its primary-key snapshots. The snapshot
 * set is null for an object never loaded from or saved to the database.
 */
public class DataEntityState {

    private final DynamicObject owner;

    /** One flag per property, by the property's position in the owner's type. */
    private final BitSet dirtyFlags = new BitSet();

    private boolean fromDatabase;

    private PkSnapshotSet pkSnapshotSet;

    DataEntityState(DynamicObject owner) {
        this.owner = owner;
    }

    public PkSnapshotSet getPkSnapshotSet() {
        return pkSnapshotSet;
    }

    public void setPkSnapshotSet(PkSnapshotSet pkSnapshotSet) {
        this.pkSnapshotSet = pkSnapshotSet;
    }

    /**
     * The properties changed since the object was loaded or last marked clean, in property order.
     */
    public List<IDataEntityProperty> GetDirtyProperties() {
        DataEntityPropertyCollection properties = owner.getDataEntityType().getProperties();
        List<IDataEntityProperty> dirty = new ArrayList<>();
        for (int i = dirtyFlags.nextSetBit(0); i >= 0 && i < properties.size(); i = dirtyFlags.nextSetBit(i + 1)) {
            dirty.add(properties.get(i));
        }
        return dirty;
    }

    /**
     * Marks every property changed (true) or clean (false).
     */
    public void setDirty(boolean dirty) {
        if (dirty) {
            dirtyFlags.set(0, owner.getDataEntityType().getProperties().size());
        } else {
            dirtyFlags.clear();
        }
    }

    /** Marks one property of the owner's type (matched as object, else by name) changed or clean. */
    public void setDirty(IDataEntityProperty property, boolean dirty) {
        DataEntityPropertyCollection properties = owner.getDataEntityType().getProperties();
        int index = properties.indexOf(property);
        if (index < 0) {
            index = properties.indexOfName(property.getName());
        }
        if (index < 0) {
            throw new IllegalArgumentException("Entity " + owner.getDataEntityType().getName()
                    + " has no property " + property.getName() + ".");
        }
        setDirty(index, dirty);
    }

    void setDirty(int propertyIndex, boolean dirty) {
        dirtyFlags.set(propertyIndex, dirty);
    }

    /** Whether any property of the object changed. */
    public boolean getDataEntityDirty() {
        return !dirtyFlags.isEmpty();
    }

    /**
     * Whether rows loaded from the database were removed from any of the object's collections.
     */
    public Boolean getRemovedItems() {
        DataEntityPropertyCollection properties = owner.getDataEntityType().getProperties();
        for (IDataEntityProperty p : properties) {
            if (p instanceof ICollectionProperty) {
                Object value = owner.getDataStorage().getLocalValue(p);
                if (value instanceof DynamicObjectCollection
                        && !((DynamicObjectCollection) value).getDeleteRows().isEmpty()) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    /** Whether the object's values were read from the database (or saved to it). */
    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
