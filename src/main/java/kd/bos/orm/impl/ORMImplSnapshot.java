/*
 * Performs ORM insert, save, update, delete and filtered reads on top of the standard
 * implementation, sending each write through a DataManager built from the entity type and its DB
 * route. Insert rejects objects that already carry a primary-key snapshot, then defers to save,
 * which assigns keys and writes inside a required transaction. Update either writes
 * snapshot-bearing objects that still exist, or reloads the stored copy and merges the caller's
 * dirty values into it, entry collections included, before saving. getByFilter queries only
 * primary keys, then reads the full objects and loads their references.
 */
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bundle.BosRes;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.ORMHint;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;

public class ORMImplSnapshot extends ORMImplStandard {
    public ORMImplSnapshot(Map<String, IDataEntityType> entityTypeCache, ORMHint ormHint, ORMOptimization optimization) {
        super(entityTypeCache, ormHint, optimization);
    }

    @Override
    public List<Object> insert(List<DynamicObject> objs) {
        for (DynamicObject obj : objs) {
            // An object with a non-null primary-key snapshot set counts as already persisted, so
            // insert fails on the first such object before anything is written.
            if (obj.getDataEntityState().getPkSnapshotSet() != null) {
                Object id = obj.getPkValue();
                throw new IllegalArgumentException(BosRes.get("bos-ormengine", "ORMImplSnapshot_0", "The Object is exists.(PrimaryKey:{0})", new Object[]{id}));
            }
        }

        return save(objs);
    }

    @Override
    public List<Object> save(List<DynamicObject> objs) {
        List<Object> ids = new ArrayList<>(objs.size());
        if (objs.size() > 0) {
            // The first object's type picks the route and DataManager for the whole list, so every
            // object in the list is expected to share that entity type.
            IDataEntityType dt = objs.get(0).getDataEntityType();
            DBRoute dbRoute = new DBRoute(dt.getDBRouteKey());
            Object[] array = objs.toArray(new Object[objs.size()]);
            // Keys are assigned before the write so that the ids collected after the transaction
            // are filled in for new objects as well.
            sequenceReader.autoSetPrimaryKey(array, dt);

            DataManager domainORM = new DataManager(dt, dbRoute);
            try (TXHandle h = TX.required("save")) {
                domainORM.save(array);
            }
            // Returned ids follow the order of objs, one per object.
            IDataEntityProperty pkProperty = dt.getPrimaryKey();
            for (final DynamicObject obj : objs) {
                ids.add(pkProperty.getValueFast(obj));
            }
        }
        return ids;
    }

    @Override
    public int update(List<DynamicObject> objs) {
        int c = 0;
        if (objs.size() > 0) {
            IDataEntityType dt = objs.get(0).getDataEntityType();

            DBRoute dbRoute = new DBRoute(dt.getDBRouteKey());
            String entityName = dt.getName();
            // The type is looked up again by name in the cache, so the read, the dirty-value merge
            // and the save all use the cached metadata rather than the object's own type.
            dt = ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache);
            IDataEntityProperty pk = dt.getPrimaryKey();
            DataManager domainORM = new DataManager(dt, dbRoute);


            List<DynamicObject> stubs = new ArrayList<>(objs.size());
            for (DynamicObject obj : objs) {
                // Objects without a snapshot are merged: the stored row is read by primary key and
                // only the dirty values are copied onto it. If no stored row exists, the object is
                // skipped and not counted.
                if (obj.getDataEntityState().getPkSnapshotSet() == null) {
                    DynamicObject stub = (DynamicObject) domainORM.read(pk.getValueFast(obj));
                    if (stub != null) {
                        copyDirtyValue(obj, stub, dt);
                        stubs.add(stub);
                        c++;
                    }
                } else {
                    // Objects with a snapshot are saved as they are, but only when a row with
                    // their key still exists.
                    if (exists(entityName, pk.getValueFast(obj))) {
                        stubs.add(obj);
                        c++;
                    }
                }
            }
            // Keys are assigned here too, so new entry rows copied into the stubs receive primary
            // keys before the save.
            Object[] stubObjects = stubs.toArray(new Object[stubs.size()]);
            sequenceReader.autoSetPrimaryKey(stubObjects, dt);
            try (TXHandle h = TX.required("update")) {
                domainORM.save(stubObjects);
            }
        }

        // The count is the number of objects passed to save, not a row count reported by the
        // database.
        return c;
    }

    @SuppressWarnings("unchecked")
    private void copyDirtyValue(DynamicObject dirtyObj, DynamicObject newObj, IDataEntityType entityType) {
        Iterator<IDataEntityProperty> iter = dirtyObj.getDataEntityState().GetDirtyProperties().iterator();
        while (iter.hasNext()) {
            IDataEntityProperty p = iter.next();
            // Collections are skipped here because they are reconciled row by row below.
            // Properties missing from the target type are ignored.
            if (p instanceof ICollectionProperty || !entityType.getProperties().containsKey(p.getName())) {
                continue;
            }

            newObj.set(p, dirtyObj.get(p));
        }

        List<IDataEntityProperty> collectionPS = entityType.getProperties().stream()
                .filter(cp -> cp instanceof ICollectionProperty).collect(Collectors.toList());
        for (IDataEntityProperty cp : collectionPS) {
            DynamicObjectCollection cc = (DynamicObjectCollection) dirtyObj.get(cp);
            if (cc != null) {
                DynamicCollectionProperty ccp = (DynamicCollectionProperty) cp;
                DynamicObjectType ccdt = ccp.getDynamicCollectionItemPropertyType();

                DynamicObjectCollection stubCC = newObj.getDynamicObjectCollection(cp);
                if (cc instanceof LocaleDynamicObjectCollection) {
                    // If the stored object has no locale rows yet, only the dirty collection's
                    // insert rows are added; its update and delete lists are not consulted.
                    if (stubCC.size() == 0) {
                        stubCC.addAll(cc.getInsertRows());
                        continue;
                    }

                    // locale rows are matched by locale id rather than by primary key
                    Map<Object, DynamicObject> stubRowMap = (Map<Object, DynamicObject>) (Map) stubCC.stream()
                            .collect(Collectors.toMap(obj -> obj.getString("localeid"), row -> row));
                    // Every current locale row is walked: a row whose localeid matches a stored
                    // row is merged into it recursively, and any other row is appended.
                    for (DynamicObject row : cc) {
                        DynamicObject stubRow = stubRowMap.get(row.getString("localeid"));
                        if (stubRow != null) {
                            copyDirtyValue(row, stubRow, ccdt);
                        } else {
                            stubCC.add(row);
                        }
                    }
                    // Deleted locale rows are removed by their localeid using the map built from
                    // the stored rows.
                    for (DynamicObject row : cc.getDeleteRows()) {
                        stubCC.remove(stubRowMap.get(row.getString("localeid")));
                    }
                } else {
                    // Collectors.toMap throws if two stored rows share a primary key.
                    Map<Object, DynamicObject> stubRowMap = stubCC.stream()
                            .collect(Collectors.toMap(DataEntityBase::getPkValue, row -> row));
                    // Updates are applied first, then deletes, then inserts.
                    for (DynamicObject row : cc.getUpdateRows()) {
                        copyDirtyValue(row, stubRowMap.get(row.getPkValue()), ccdt);
                    }
                    for (DynamicObject row : cc.getDeleteRows()) {
                        stubCC.remove(stubRowMap.get(row.getPkValue()));
                    }
                    for (DynamicObject row : cc.getInsertRows()) {
                        stubCC.add(row);
                    }
                }
            }
        }

    }

    @Override
    public int delete(String entityName, List<Object> ids) {
        // A null or empty id list returns 0 without opening a transaction.
        if (ids != null && ids.size() > 0) {
            try (TXHandle h = TX.required("delete")) {
                return new DataManager(ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache)).delete(ids);
            }
        } else {
            return 0;
        }
    }

    @Override
    public DynamicObjectCollection getByFilter(String entityName, QFilter[] filters, String orderBys, int top) {
        IDataEntityType dt = ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache);
        // Instances of DataEntityType are rejected; the result collection below casts the type to
        // DynamicObjectType.
        if (dt instanceof DataEntityType) {
            throw new IllegalArgumentException(
                    String.format("DataEntityType '%s' that is not using the getByFilter method.", entityName));
        }

        IDataEntityProperty pk = dt.getPrimaryKey();
        String selectFields = pk.getName();
        DataManager domainORM = new DataManager(dt);
        List<Object> ids = new ArrayList<>();

        // top is passed through ORMUtil.resetTop before it bounds the key query.
        top = ORMUtil.resetTop(top);


        // Only the primary-key column is selected, starting at row 0 and limited to top, so
        // row.get(0) is the key.
        try (DataSet ds = queryDataSet("ORM",entityName, selectFields, false, filters, null, null, orderBys, 0, top, WithEntityEntryDistinctable.get())) {
            for (Row row : ds) {
                ids.add(row.get(0));
            }
        }

        // The key count is checked before any full objects are read.
        ORMUtil.checkSize(ids.size());
        Object[] objs = domainORM.read(ids);


        // References are loaded in one pass over all read objects before they are wrapped.
        CachedLoadReferenceObjectManager manager = new CachedLoadReferenceObjectManager(dt, false);
        manager.Load(objs);

        // The result collection has no parent and keeps the order returned by read.
        DynamicObjectCollection cc = new DynamicObjectCollection((DynamicObjectType) dt, null);
        for (Object obj : objs) {
            cc.add((DynamicObject) obj);
        }
        return cc;

    }
}
