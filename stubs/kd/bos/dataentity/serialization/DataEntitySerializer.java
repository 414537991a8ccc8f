/* Stand-in for the host platform's entity serialization (kd.bos.dataentity.serialization): data entities to and from JSON. */
package kd.bos.dataentity.serialization;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.database.DataEntityTypeMap;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Writes a {@link DynamicObject} as a JSON object and reads it back. Each property with a value
 * is a member named after the property: referenced objects and collection rows are nested
 * objects, BigDecimal values are text (keeping their scale), dates are epoch milliseconds. With
 * the state included, a member "_state" holds the from-database flag, the dirty property names
 * and the primary-key snapshots. Values are read back as the property types.
 */
public class DataEntitySerializer {

    private static final String STATE = "_state";

    private DataEntitySerializer() {
    }

    public static String serializerToString(Object dataEntity, DataEntitySerializerOption option) {
        if (!(dataEntity instanceof DynamicObject)) {
            throw new IllegalArgumentException("Only DynamicObjects can be serialized: " + dataEntity);
        }
        boolean withState = option != null && option.isIncludeDataEntityState();
        Set<Object> path = Collections.newSetFromMap(new IdentityHashMap<>());
        return SerializationUtils.toJsonString(toMap((DynamicObject) dataEntity, withState, path));
    }

    /**
     * Builds a data entity of the type from a map read from JSON text written by
     * {@link #serializerToString(Object, DataEntitySerializerOption)}.
     */
    public static Object convertMapToDataEntity(IDataEntityType dt, Map<String, Object> map,
            DataEntityDeserializerOption option) {
        if (!(dt instanceof DynamicObjectType)) {
            throw new IllegalArgumentException("Only DynamicObjectTypes can be deserialized: " + dt);
        }
        boolean withState = option != null && option.isIncludeDataEntityState();
        return fromMap((DynamicObjectType) dt, map, withState);
    }

    private static Map<String, Object> toMap(DynamicObject obj, boolean withState, Set<Object> path) {
        path.add(obj);
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            Object value = obj.getDataStorage().getLocalValue(p);
            if (value == null) {
                continue;
            }
            if (p instanceof ICollectionProperty && value instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(toMap(row, withState, path));
                }
                map.put(p.getName(), rows);
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                map.put(p.getName(), path.contains(ref) ? encode(ref.getPkValue()) : toMap(ref, withState, path));
            } else {
                map.put(p.getName(), encode(value));
            }
        }
        if (withState) {
            DataEntityState state = obj.getDataEntityState();
            Map<String, Object> stateMap = new LinkedHashMap<>();
            stateMap.put("fromDatabase", state.getFromDatabase());
            List<String> dirty = new ArrayList<>();
            for (IDataEntityProperty p : state.GetDirtyProperties()) {
                dirty.add(p.getName());
            }
            stateMap.put("dirty", dirty);
            PkSnapshotSet snapshots = state.getPkSnapshotSet();
            if (snapshots != null && snapshots.Snapshots != null) {
                List<Object> list = new ArrayList<>();
                for (PkSnapshot s : snapshots.Snapshots) {
                    Map<String, Object> sm = new LinkedHashMap<>();
                    sm.put("tableName", s.TableName);
                    List<Object> oids = new ArrayList<>();
                    if (s.Oids != null) {
                        for (Object oid : s.Oids) {
                            oids.add(encode(oid));
                        }
                    }
                    sm.put("oids", s.Oids == null ? null : oids);
                    list.add(sm);
                }
                stateMap.put("pkSnapshots", list);
            }
            map.put(STATE, stateMap);
        }
        path.remove(obj);
        return map;
    }

    private static Object encode(Object value) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        } else if (value instanceof java.util.Date) {
            return ((java.util.Date) value).getTime();
        } else if (value == null || value instanceof Number || value instanceof Boolean || value instanceof String
                || value instanceof byte[]) {
            return value;
        }
        return value.toString();
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject fromMap(DynamicObjectType type, Map<String, Object> map, boolean withState) {
        DynamicObject obj = new DynamicObject(type, true);
        obj.beginInit();
        try {
            for (IDataEntityProperty p : type.getProperties()) {
                if (!map.containsKey(p.getName())) {
                    continue;
                }
                Object value = map.get(p.getName());
                if (p instanceof ICollectionProperty) {
                    DynamicObjectCollection rows = obj.getDynamicObjectCollection(p);
                    if (value instanceof List) {
                        for (Object row : (List<Object>) value) {
                            rows.add(fromMap(rows.getDynamicObjectType(), (Map<String, Object>) row, withState));
                        }
                    }
                } else if (p instanceof IComplexProperty) {
                    IDataEntityType complexType = ((IComplexProperty) p).getComplexType();
                    if (value instanceof Map && complexType instanceof DynamicObjectType) {
                        value = fromMap((DynamicObjectType) complexType, (Map<String, Object>) value, withState);
                    } else if (value instanceof Map) {
                        value = null;
                    }
                    obj.set(p, value);
                } else {
                    obj.set(p, convert(value, p.getPropertyType()));
                }
            }
        } finally {
            obj.endInit();
        }
        Object stateValue = map.get(STATE);
        if (withState && stateValue instanceof Map) {
            Map<String, Object> stateMap = (Map<String, Object>) stateValue;
            DataEntityState state = obj.getDataEntityState();
            state.setFromDatabase(Boolean.TRUE.equals(stateMap.get("fromDatabase")));
            Object dirty = stateMap.get("dirty");
            if (dirty instanceof List) {
                for (Object name : (List<Object>) dirty) {
                    IDataEntityProperty p = type.getProperties().get(String.valueOf(name));
                    if (p != null) {
                        state.setDirty(p, true);
                    }
                }
            }
            Object snapshots = stateMap.get("pkSnapshots");
            if (snapshots instanceof List) {
                state.setPkSnapshotSet(toSnapshots(type, (List<Object>) snapshots));
            }
        }
        return obj;
    }

    /** Snapshot keys are read back as the primary-key type of the table they belong to. */
    @SuppressWarnings("unchecked")
    private static PkSnapshotSet toSnapshots(DynamicObjectType type, List<Object> list) {
        DataEntityTypeMap typeMap = DataEntityTypeMap.build(type);
        PkSnapshotSet set = new PkSnapshotSet();
        for (Object item : list) {
            Map<String, Object> sm = (Map<String, Object>) item;
            PkSnapshot s = new PkSnapshot();
            s.TableName = (String) sm.get("tableName");
            Object oids = sm.get("oids");
            if (oids instanceof List) {
                DbMetadataTable table = typeMap.getTableByName(s.TableName);
                Class<?> pkType = table == null || table.getPrimaryKey() == null ? null
                        : table.getPrimaryKey().getJavaType();
                List<Object> values = (List<Object>) oids;
                s.Oids = new Object[values.size()];
                for (int i = 0; i < s.Oids.length; i++) {
                    s.Oids[i] = convert(values.get(i), pkType);
                }
            }
            set.Snapshots.add(s);
        }
        return set;
    }

    /** Converts a value read from JSON to the type (null or Object keeps it). */
    static Object convert(Object value, Class<?> type) {
        if (value == null || type == null || type == Object.class || type.isInstance(value)) {
            return value;
        }
        String text = value.toString();
        if (type == Long.class || type == long.class) {
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text.trim());
        } else if (type == Integer.class || type == int.class) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text.trim());
        } else if (type == Short.class || type == short.class) {
            return value instanceof Number ? ((Number) value).shortValue() : Short.valueOf(text.trim());
        } else if (type == Byte.class || type == byte.class) {
            return value instanceof Number ? ((Number) value).byteValue() : Byte.valueOf(text.trim());
        } else if (type == Double.class || type == double.class) {
            return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(text.trim());
        } else if (type == Float.class || type == float.class) {
            return value instanceof Number ? ((Number) value).floatValue() : Float.valueOf(text.trim());
        } else if (type == BigDecimal.class) {
            return new BigDecimal(text.trim());
        } else if (type == Boolean.class || type == boolean.class) {
            if (value instanceof Number) {
                return ((Number) value).intValue() != 0;
            }
            return "1".equals(text.trim()) || Boolean.parseBoolean(text.trim());
        } else if (type == String.class) {
            return text;
        } else if (type == Character.class || type == char.class) {
            return text.isEmpty() ? null : text.charAt(0);
        } else if (type == byte[].class) {
            return Base64.getDecoder().decode(text);
        } else if (value instanceof Number) {
            long millis = ((Number) value).longValue();
            if (type == java.sql.Timestamp.class) {
                return new java.sql.Timestamp(millis);
            } else if (type == java.sql.Date.class) {
                return new java.sql.Date(millis);
            } else if (type == java.sql.Time.class) {
                return new java.sql.Time(millis);
            } else if (type == java.util.Date.class) {
                return new java.util.Date(millis);
            }
        }
        return value;
    }
}
