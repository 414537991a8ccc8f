/* Stand-in for the host platform's data-access utility pair (kd.bos.xdb.util.Pair): an immutable
 * key/value pair. */
package kd.bos.xdb.util;

/**
 * An immutable pair of two values.
 */
public final class Pair<K, V> {

    private final K key;
    private final V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
