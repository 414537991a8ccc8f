package kd.bos.orm.query.cache;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The entities whose sub-query results may be cached, from {@code ORMHint.setCacheQueryObjects}:
 * a comma-separated list of entity names (case-insensitive).
 */
public class CacheQueryObjects {

    public static final CacheQueryObjects EMPTY = new CacheQueryObjects(null);

    private final Set<String> entityNames;

    public CacheQueryObjects(String spec) {
        Set<String> names = new HashSet<>();
        if (spec != null) {
            for (String name : spec.split(",")) {
                name = name.trim();
                if (name.length() > 0) {
                    names.add(name.toLowerCase());
                }
            }
        }
        this.entityNames = Collections.unmodifiableSet(names);
    }

    public boolean contains(String entityName) {
        return entityName != null && entityNames.contains(entityName.toLowerCase());
    }

    public boolean isEmpty() {
        return entityNames.isEmpty();
    }

    @Override
    public String toString() {
        return String.join(",", entityNames);
    }
}
