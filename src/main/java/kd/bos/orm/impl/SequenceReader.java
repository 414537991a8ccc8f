/*
 * Walks the given entities and, recursively, every row of their collection properties, gathering
 * those whose key is empty under their own type. It then fills each type's list with one generator
 * call sized to that list. Collecting everything before assigning means one call per type rather
 * than one per object.
 */
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;

/**
 * Gives new primary keys to the entities, and to the rows of their collections, that have none.
 * Keys come from the id generator of the type's table, one batch per type: long keys from
 * {@code DB.genLongIds}, string keys from {@code DB.genStringIds}. Keys already set are kept.
 */
public class SequenceReader {

    public void autoSetPrimaryKey(Object[] dataEntities, IDataEntityType dt) {
        // IdentityHashMap groups by the type object itself, so two distinct type instances of one
        // entity get separate batches.
        Map<IDataEntityType, List<Object>> withoutKey = new IdentityHashMap<>();
        for (Object entity : dataEntities) {
            collect(entity, dt, withoutKey);
        }
        for (Map.Entry<IDataEntityType, List<Object>> e : withoutKey.entrySet()) {
            assign(e.getKey(), e.getValue());
        }
    }

    private void collect(Object entity, IDataEntityType type, Map<IDataEntityType, List<Object>> withoutKey) {
        // Null entities and null collection rows are skipped.
        if (entity == null) {
            return;
        }
        IDataEntityProperty pk = type.getPrimaryKey();
        // A type without a primary key gathers no entity, but its collections are still searched.
        if (pk != null && ORMUtil.isEmptyId(pk.getValueFast(entity))) {
            withoutKey.computeIfAbsent(type, t -> new ArrayList<>()).add(entity);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof ICollectionProperty) {
                Object rows = p.getValueFast(entity);
                // Only Iterable values are walked; a null collection value is skipped.
                if (rows instanceof Iterable) {
                    IDataEntityType itemType = ((ICollectionProperty) p).getItemType();
                    for (Object row : (Iterable<?>) rows) {
                        collect(row, itemType, withoutKey);
                    }
                }
            }
        }
    }

    private void assign(IDataEntityType type, List<Object> entities) {
        IDataEntityProperty pk = type.getPrimaryKey();
        Class<?> keyType = pk.getPropertyType();
        int n = entities.size();
        // Key types other than String, Long and long are left unset.
        if (keyType == String.class) {
            // The type's alias names the table whose generator is used, and one id is requested
            // per gathered entity.
            String[] ids = DB.genStringIds(type.getAlias(), n);
            // ids[i] goes to the i-th gathered entity, so keys follow the order in which the walk
            // met the entities.
            for (int i = 0; i < n; i++) {
                pk.setValueFast(entities.get(i), ids[i]);
            }
        } else if (keyType == Long.class || keyType == long.class) {
            long[] ids = DB.genLongIds(type.getAlias(), n);
            for (int i = 0; i < n; i++) {
                pk.setValueFast(entities.get(i), ids[i]);
            }
        }
    }
}
