/*
 * Gives one ORM object a map of entity types made of two layers: a private overlay and a map
 * shared with the thread's other ORM objects. remove touches only the shared map, while clear
 * empties both, so an overlay type outlives removal of its key. The creation time and thread name
 * are kept only for toDumpString, to tell which thread built a cache that another thread is using.
 */
package kd.bos.orm.impl;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * The entity type cache of one ORM object: a view over the map shared by every ORM object of the
 * thread, plus an overlay of types set on this object only ({@link #putInstanceCache}). Reads look
 * in the overlay first; writes go to the shared map.
 */
public class ORMEntityTypeCacheMap extends AbstractMap<String, IDataEntityType> {

    private final Map<String, IDataEntityType> sharedThreadMap;

    private final Map<String, IDataEntityType> instanceMap = new HashMap<>();

    private final long createNanoTime;

    private final String createThreadName;

    public ORMEntityTypeCacheMap(Map<String, IDataEntityType> sharedThreadMap, long createNanoTime,
            String createThreadName) {
        this.sharedThreadMap = sharedThreadMap;
        this.createNanoTime = createNanoTime;
        this.createThreadName = createThreadName;
    }

    /**
     * Sets a type for this ORM object only. Lookups use lower-cased entity names, so the key is
     * lower-cased here.
     */
    public void putInstanceCache(String entityName, IDataEntityType type) {
        // Replaces any earlier overlay type of the same name; entityName must not be null. The
        // lower-casing uses the default locale.
        instanceMap.put(entityName.toLowerCase(), type);
    }

    /**
     * Diagnostic text of both maps.
     */
    public String toDumpString() {
        StringBuilder sb = new StringBuilder(256);
        sb.append("ORMEntityTypeCacheMap{createNanoTime=").append(createNanoTime)
                .append(", createThread=").append(createThreadName)
                .append(", currentThread=").append(Thread.currentThread().getName())
                .append(", instance=");
        dump(sb, instanceMap);
        sb.append(", shared=");
        dump(sb, sharedThreadMap);
        return sb.append('}').toString();
    }

    /**
     * Writes each entry as key=name(class), or key=null for a null value, comma-separated inside
     * brackets.
     */
    private static void dump(StringBuilder sb, Map<String, IDataEntityType> map) {
        sb.append('[');
        boolean first = true;
        for (Map.Entry<String, IDataEntityType> e : map.entrySet()) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            IDataEntityType type = e.getValue();
            sb.append(e.getKey()).append('=')
                    .append(type == null ? "null" : type.getName() + '(' + type.getClass().getName() + ')');
        }
        sb.append(']');
    }

    @Override
    public boolean containsKey(Object key) {
        // True when either layer has the key, even when the overlay holds it with a null value.
        return instanceMap.containsKey(key) || sharedThreadMap.containsKey(key);
    }

    @Override
    public IDataEntityType get(Object key) {
        // A null overlay value falls through to the shared map, so a null cannot hide a shared
        // type.
        IDataEntityType type = instanceMap.get(key);
        return type != null ? type : sharedThreadMap.get(key);
    }

    @Override
    public IDataEntityType put(String key, IDataEntityType value) {
        // Returns the previous shared value, which may differ from what get returned when the
        // overlay holds the key.
        return sharedThreadMap.put(key, value);
    }

    @Override
    public IDataEntityType remove(Object key) {
        // Overlay entries stay, so get may still answer for a key just removed here.
        return sharedThreadMap.remove(key);
    }

    @Override
    public void clear() {
        // Unlike remove, this also empties the overlay.
        instanceMap.clear();
        sharedThreadMap.clear();
    }

    /**
     * A copy: the entries, overlay entries hiding shared ones under the same key.
     */
    @Override
    public Set<Map.Entry<String, IDataEntityType>> entrySet() {
        // Built anew on each call, so changes through the returned set reach neither map;
        // AbstractMap's size, values and iteration all work on this copy.
        Map<String, IDataEntityType> all = new HashMap<>(sharedThreadMap);
        all.putAll(instanceMap);
        return all.entrySet();
    }

    @Override
    public String toString() {
        return toDumpString();
    }
}
