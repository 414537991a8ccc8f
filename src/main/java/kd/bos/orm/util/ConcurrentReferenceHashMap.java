/*
 * Stores each entry in a ConcurrentHashMap as a masked key that maps to a ValueReference, which is
 * a soft reference to the masked value, registered with one shared ReferenceQueue. Null keys and
 * values are replaced by sentinel objects on the way in and restored on the way out, because
 * ConcurrentHashMap rejects nulls. put, remove, size and clear first drain the queue to drop
 * entries whose values were reclaimed. get and containsKey do not drain it; they just treat a
 * cleared reference as absent. Iteration goes through the backing map's entry view and hands out
 * snapshot entries that write back through put.
 */
package kd.bos.orm.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe hash map whose values are held by soft references, so the JVM may reclaim them when
 * memory runs short; an entry whose value was reclaimed disappears from the map. Null keys and
 * values are allowed. Iteration is weakly consistent (never throws
 * ConcurrentModificationException), and the entries it returns are snapshots that stay usable
 * afterwards.
 */
public class ConcurrentReferenceHashMap<K, V> extends AbstractMap<K, V> {

    /**
     * NULL_KEY stands for a null key in the backing map and is only ever compared by identity.
     */
    private static final Object NULL_KEY = new Object();

    /**
     * Because this sentinel is held by a static field, a reference to it is never cleared, so an
     * entry with a null value is never reclaimed.
     */
    private static final Object NULL_VALUE = new Object();

    private final ConcurrentHashMap<Object, ValueReference> map;

    private final ReferenceQueue<Object> queue = new ReferenceQueue<>();

    public ConcurrentReferenceHashMap() {
        this.map = new ConcurrentHashMap<>();
    }

    public ConcurrentReferenceHashMap(int initialCapacity) {
        this.map = new ConcurrentHashMap<>(initialCapacity);
    }

    /**
     * The soft reference to a value, remembering its key so it can be purged once reclaimed.
     */
    private static final class ValueReference extends SoftReference<Object> {
        final Object key;

        ValueReference(Object key, Object value, ReferenceQueue<Object> queue) {
            super(value, queue);
            this.key = key;
        }
    }

    private static Object maskKey(Object key) {
        return key == null ? NULL_KEY : key;
    }

    @SuppressWarnings("unchecked")
    private static <T> T unmaskKey(Object key) {
        return key == NULL_KEY ? null : (T) key;
    }

    private static Object maskValue(Object value) {
        return value == null ? NULL_VALUE : value;
    }

    @SuppressWarnings("unchecked")
    private static <T> T unmaskValue(Object value) {
        return value == NULL_VALUE ? null : (T) value;
    }

    /**
     * Removes the entries whose values were reclaimed.
     */
    @SuppressWarnings("unchecked")
    private void purge() {
        ValueReference ref;
        while ((ref = (ValueReference) queue.poll()) != null) {
            // The two-argument remove deletes the mapping only if it still holds this same
            // reference, so a newer put for the same key survives.
            map.remove(ref.key, ref);
        }
    }

    /** the live masked value of a reference, or null when absent or reclaimed */
    private static Object live(ValueReference ref) {
        return ref == null ? null : ref.get();
    }

    @Override
    public int size() {
        // The count can include values that were reclaimed but not yet queued, so it may be higher
        // than the number of entries iteration returns.
        purge();
        return map.size();
    }

    @Override
    public boolean containsKey(Object key) {
        return live(map.get(maskKey(key))) != null;
    }

    @Override
    public V get(Object key) {
        Object value = live(map.get(maskKey(key)));
        // get returns null both for a missing key and for a null value; containsKey tells the two
        // apart.
        return value == null ? null : unmaskValue(value);
    }

    @Override
    public V put(K key, V value) {
        purge();
        Object maskedKey = maskKey(key);
        // The masked key is stored in the reference so that purge can find and remove the mapping
        // after the value is reclaimed.
        ValueReference old = map.put(maskedKey, new ValueReference(maskedKey, maskValue(value), queue));
        Object oldValue = live(old);
        // The previous value is returned only if it was still live; a reclaimed old value comes
        // back as null.
        return oldValue == null ? null : unmaskValue(oldValue);
    }

    @Override
    public V remove(Object key) {
        purge();
        Object oldValue = live(map.remove(maskKey(key)));
        return oldValue == null ? null : unmaskValue(oldValue);
    }

    @Override
    public void clear() {
        // After clear, purge drains references that were already queued. Their conditional removes
        // find no matching mapping, so entries added after the clear are kept.
        map.clear();
        purge();
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return new EntrySet();
    }

    private final class EntrySet extends AbstractSet<Map.Entry<K, V>> {
        @Override
        public Iterator<Map.Entry<K, V>> iterator() {
            return new EntryIterator();
        }

        @Override
        public int size() {
            return ConcurrentReferenceHashMap.this.size();
        }
    }

    /**
     * Walks the backing map, skipping reclaimed values; each entry holds its value strongly.
     */
    private final class EntryIterator implements Iterator<Map.Entry<K, V>> {
        private final Iterator<Map.Entry<Object, ValueReference>> it = map.entrySet().iterator();
        private Map.Entry<K, V> next;
        private Map.Entry<K, V> last;

        @Override
        public boolean hasNext() {
            // Entries whose values were reclaimed are skipped. The found entry is cached in next,
            // so calling hasNext again does not advance the iterator.
            while (next == null && it.hasNext()) {
                Map.Entry<Object, ValueReference> e = it.next();
                Object value = live(e.getValue());
                if (value != null) {
                    // The snapshot holds the value strongly, so it stays usable even if the map's
                    // reference is cleared later.
                    next = new SnapshotEntry(ConcurrentReferenceHashMap.<K>unmaskKey(e.getKey()),
                            ConcurrentReferenceHashMap.<V>unmaskValue(value));
                }
            }
            return next != null;
        }

        @Override
        public Map.Entry<K, V> next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            last = next;
            next = null;
            return last;
        }

        @Override
        public void remove() {
            if (last == null) {
                throw new IllegalStateException();
            }
            // Removal is by key, so it removes the current mapping for that key, even if that
            // mapping was replaced after the entry was returned.
            ConcurrentReferenceHashMap.this.remove(last.getKey());
            last = null;
        }
    }

    private final class SnapshotEntry extends AbstractMap.SimpleEntry<K, V> {
        private static final long serialVersionUID = 1L;

        SnapshotEntry(K key, V value) {
            super(key, value);
        }

        @Override
        public V setValue(V value) {
            // The new value is written to the map with put and also stored in the snapshot;
            // super.setValue returns the value the snapshot held before.
            ConcurrentReferenceHashMap.this.put(getKey(), value);
            return super.setValue(value);
        }
    }
}
