/* Stand-in for the host platform's entity data model (kd.bos.dataentity.entity): a collection of dynamic objects. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A list of {@link DynamicObject} rows of one type: query results, or the rows of a collection
 * property (then its parent is the owning object, which becomes the parent of every added row).
 * <p>
 * It tracks changes since load: rows removed that had come from the database
 * ({@link #getDeleteRows()}), rows that are not from the database ({@link #getInsertRows()}) and
 * rows from the database that changed ({@link #getUpdateRows()}).
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType dynamicObjectType;

    private Object parent;

    private final List<DynamicObject> deleteRows = new ArrayList<>();

    public DynamicObjectCollection(DynamicObjectType dynamicObjectType, Object parent) {
        this.dynamicObjectType = dynamicObjectType;
        this.parent = parent;
    }

    /** The type of the rows. */
    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    void setParent(Object parent) {
        this.parent = parent;
        if (parent != null) {
            for (DynamicObject row : this) {
                if (row != null) {
                    row.setParent(parent);
                }
            }
        }
    }

    /** The rows from the database removed since load (live list; clearing it forgets them). */
    public List<DynamicObject> getDeleteRows() {
        return deleteRows;
    }

    /** The rows not from the database. */
    public List<DynamicObject> getInsertRows() {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : this) {
            if (row != null && !row.getDataEntityState().getFromDatabase()) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The rows from the database that changed since load. */
    public List<DynamicObject> getUpdateRows() {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : this) {
            if (row != null && row.getDataEntityState().getFromDatabase()
                    && row.getDataEntityState().getDataEntityDirty()) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** Adds a new row of this collection's type and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(dynamicObjectType);
        add(row);
        return row;
    }

    private void added(DynamicObject row) {
        if (row != null) {
            if (parent != null) {
                row.setParent(parent);
            }
            deleteRows.removeIf(r -> r == row);
        }
    }

    private void removed(DynamicObject row) {
        if (row != null && row.getDataEntityState().getFromDatabase()) {
            deleteRows.add(row);
        }
    }

    @Override
    public boolean add(DynamicObject row) {
        super.add(row);
        added(row);
        return true;
    }

    @Override
    public void add(int index, DynamicObject row) {
        super.add(index, row);
        added(row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        for (DynamicObject row : new ArrayList<>(rows)) {
            add(row);
        }
        return !rows.isEmpty();
    }

    @Override
    public boolean addAll(int index, Collection<? extends DynamicObject> rows) {
        int i = index;
        for (DynamicObject row : new ArrayList<>(rows)) {
            add(i++, row);
        }
        return !rows.isEmpty();
    }

    @Override
    public DynamicObject set(int index, DynamicObject row) {
        DynamicObject old = super.set(index, row);
        if (old != row) {
            removed(old);
            added(row);
        }
        return old;
    }

    @Override
    public DynamicObject remove(int index) {
        DynamicObject row = super.remove(index);
        removed(row);
        return row;
    }

    @Override
    public boolean remove(Object row) {
        int index = indexOf(row);
        if (index < 0) {
            return false;
        }
        remove(index);
        return true;
    }

    @Override
    public boolean removeIf(Predicate<? super DynamicObject> filter) {
        boolean changed = false;
        Iterator<DynamicObject> it = iterator();
        while (it.hasNext()) {
            if (filter.test(it.next())) {
                it.remove();
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean removeAll(Collection<?> rows) {
        return removeIf(rows::contains);
    }

    @Override
    public boolean retainAll(Collection<?> rows) {
        return removeIf(row -> !rows.contains(row));
    }

    @Override
    public void clear() {
        List<DynamicObject> rows = new ArrayList<>(this);
        super.clear();
        for (DynamicObject row : rows) {
            removed(row);
        }
    }
}
