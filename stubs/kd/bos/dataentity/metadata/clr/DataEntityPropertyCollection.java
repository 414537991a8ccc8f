/* Stand-in for the host platform's entity metadata (kd.bos.dataentity.metadata.clr): the property list of an entity type. */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * The ordered, mutable property list of an entity type, with lookup by name. Lookups always
 * reflect the current contents. Adding a property does not change the property itself (its
 * parent stays as it is).
 */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    private final IDataEntityType parent;

    private final boolean ignoreCase;

    private transient volatile Index index;

    /**
     * An empty collection of a type, with names matched ignoring case.
     */
    public DataEntityPropertyCollection(IDataEntityType parent) {
        this(new ArrayList<>(), parent, true);
    }

    /**
     * @param properties the initial properties (copied)
     * @param parent     the type the properties belong to
     * @param ignoreCase whether a name matches regardless of case when no exact match exists
     */
    public DataEntityPropertyCollection(List<IDataEntityProperty> properties, IDataEntityType parent,
            boolean ignoreCase) {
        super(properties);
        this.parent = parent;
        this.ignoreCase = ignoreCase;
    }

    /** The type owning these properties. */
    public IDataEntityType getParent() {
        return parent;
    }

    /** The property with this name, or null. */
    public IDataEntityProperty get(String name) {
        int i = indexOfName(name);
        return i < 0 ? null : get(i);
    }

    public boolean containsKey(String name) {
        return indexOfName(name) >= 0;
    }

    /** The position of the property with this name, or -1. */
    public int indexOfName(String name) {
        if (name == null) {
            return -1;
        }
        Index idx = currentIndex();
        Integer i = idx.byName.get(name);
        if (i == null && ignoreCase) {
            i = idx.byLowerName.get(name.toLowerCase(Locale.ENGLISH));
        }
        return i == null ? -1 : i;
    }

    /** The position of this very property object, or -1. */
    @Override
    public int indexOf(Object property) {
        Integer i = currentIndex().byIdentity.get(property);
        return i == null ? -1 : i;
    }

    /**
     * The collection properties, in order.
     *
     * @param excludeDbIgnore whether to leave out those that are not stored
     */
    public List<ICollectionProperty> getCollectionProperties(boolean excludeDbIgnore) {
        List<ICollectionProperty> result = new ArrayList<>();
        for (IDataEntityProperty p : this) {
            if (p instanceof ICollectionProperty && !(excludeDbIgnore && p.isDbIgnore())) {
                result.add((ICollectionProperty) p);
            }
        }
        return result;
    }

    @Override
    public IDataEntityProperty set(int i, IDataEntityProperty property) {
        IDataEntityProperty old = super.set(i, property);
        index = null;
        return old;
    }

    private Index currentIndex() {
        Index idx = index;
        if (idx == null || idx.modCount != modCount) {
            idx = new Index(modCount);
            for (int i = size() - 1; i >= 0; i--) {
                IDataEntityProperty p = get(i);
                if (p == null) {
                    continue;
                }
                idx.byIdentity.put(p, i);
                String name = p.getName();
                if (name != null) {
                    idx.byName.put(name, i);
                    idx.byLowerName.put(name.toLowerCase(Locale.ENGLISH), i);
                }
            }
            index = idx;
        }
        return idx;
    }

    /** Positions by property and by name; the first of equal names wins. */
    private static final class Index {
        private final int modCount;
        private final Map<Object, Integer> byIdentity = new IdentityHashMap<>();
        private final Map<String, Integer> byName = new HashMap<>();
        private final Map<String, Integer> byLowerName = new HashMap<>();

        private Index(int modCount) {
            this.modCount = modCount;
        }
    }
}
