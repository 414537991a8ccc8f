/*
 * Turns flat DataSet rows into nested DynamicObjects in four steps during run. First it parses the
 * select items into a tree of Node levels (root, collections, references) and records each
 * collection's id path. Next it runs one Part per query; each Part adds hidden id columns and
 * places every result column at a level. It then builds a DynamicObjectType per level from those
 * columns, and finally walks the rows, finding or creating each level's object by its key. Types
 * are built only after every Part has run, because columns come from the DataSets' RowMeta. Root
 * objects, collection rows and the row counter are shared by all Parts, so one instance serves one
 * run.
 */
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.query.ORMException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.multi.OrderByInfo;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.oql.g.expr.OrderBys;
import kd.bos.orm.query.oql.g.expr.SelectFields;

/**
 * The query behind {@link ORMImplBase#query(String, String, QFilter[], String, int)} and
 * {@link ORMImplBase#query00(String, String, QFilter[], String, int)}: the selected fields of the
 * matching entities as structured objects.
 * <p>
 * Shape of the result: one object per root primary key, in the order the keys are first met.
 * A selected field goes to the object of its property path: {@code entry.qty} to the rows of the
 * collection {@code entry} (entries, sub-entries and multi-select base data: one row per id of
 * that level, in the order first met), {@code material.name} to the object {@code material}
 * (one per owner). Its property name there is the last part of its alias (the alias as written,
 * e.g. "entry.qty" gives "qty", "entry.qty as q" gives "q"). Columns the query adds for "*"
 * items are placed by their alias path. The types of the objects are built from the columns of
 * the result (a new {@link DynamicObjectType} per level holding only what was selected); each
 * root and collection level also has its primary key (the id the query reads for grouping), a
 * selected reference next to selected fields of the referenced object is that object's key, and
 * a name given twice in one level becomes "Property" + column index.
 * <p>
 * {@code top} counts root objects. When filters, ordering or fields reach a one-to-many level,
 * the rows of a root object are several, so the query then runs without a row limit and the
 * first {@code top} roots are kept.
 * <p>
 * Split form (query00): a select that reaches two or more collections under the root is read
 * with one query for the root-level fields (filters, ordering and top as given) and one query
 * per collection, restricted to the roots read ({@code pk in (...)}) and ordered by the order
 * items on the root or that collection, then by the level ids; their rows are joined to the
 * roots in memory. This avoids the cross product of the collections.
 */
final class StructuredQuery {

    private static final String ALGO_KEY = "ORM";

    /**
     * Prefix of the aliases of the id columns the query adds.
     */
    private static final String ID_ALIAS_PREFIX = "orm_qid_";

    /**
     * ROOT and COLLECTION levels are keyed by an id and may hold many objects per owner; a COMPLEX
     * level holds one object per owner.
     */
    private enum Kind {
        ROOT, COLLECTION, COMPLEX
    }

    /**
     * One level of the result: the root, a collection or a referenced object.
     */
    private static final class Node {
        final Node parent;
        final Kind kind;
        final String name;
        /**
         * The property path from the root in the metadata's own spelling, empty for the root;
         * order items are compared with it case-insensitively.
         */
        final String path;
        final IDataEntityType metaType;
        /**
         * Keyed by lower-cased segment and kept in the order first met, which fixes the order of
         * ids in a Part and of properties in the built type.
         */
        final Map<String, Node> children = new LinkedHashMap<>();
        final List<Column> columns = new ArrayList<>();
        /** the select path of the level's id (root and collections), or null */
        String idPath;
        /** the property name of the level's id */
        String idName;
        /** the id field read for the level, when the id is not a selected column */
        Field idField;
        /**
         * Set by buildType; null until then.
         */
        DynamicObjectType type;
        /**
         * Set only when the id is not also a selected column; newObject writes the id into it.
         */
        DynamicSimpleProperty idProperty;

        Node(Node parent, Kind kind, String name, String path, IDataEntityType metaType) {
            this.parent = parent;
            this.kind = kind;
            this.name = name;
            this.path = path;
            this.metaType = metaType;
        }

        /**
         * The level reached from this one through a collection or reference property, or null.
         */
        Node child(String segment) {
            // The map key is lower-cased, while the metadata lookup uses the trimmed segment as
            // written.
            String key = segment.trim().toLowerCase(Locale.ENGLISH);
            Node c = children.get(key);
            // A level with no metadata type cannot create new child levels.
            if (c != null || metaType == null) {
                return c;
            }
            IDataEntityProperty dp = metaType.getProperties().get(segment.trim());
            if (dp instanceof ICollectionProperty) {
                c = new Node(this, Kind.COLLECTION, dp.getName(), childPath(dp.getName()),
                        ((ICollectionProperty) dp).getItemType());
            } else if (dp instanceof IComplexProperty) {
                c = new Node(this, Kind.COMPLEX, dp.getName(), childPath(dp.getName()),
                        ((IComplexProperty) dp).getComplexType());
            } else {
                // Simple properties and unknown names end the path here.
                return null;
            }
            children.put(key, c);
            return c;
        }

        private String childPath(String childName) {
            return path.isEmpty() ? childName : path + '.' + childName;
        }

        /**
         * The first collection on the way from the root to this level, or null (root level).
         */
        Node group() {
            Node group = null;
            // Walks up to the root without stopping, so the last collection seen is the outermost
            // one; e.g. for entry.subentry the group is entry.
            for (Node n = this; n != null; n = n.parent) {
                if (n.kind == Kind.COLLECTION) {
                    group = n;
                }
            }
            return group;
        }

        String pkName() {
            if (idName != null) {
                return idName;
            }
            // Falls back to the name "id" when there is neither a recorded id name nor a metadata
            // key.
            ISimpleProperty pk = metaType == null ? null : metaType.getPrimaryKey();
            return pk == null ? "id" : pk.getName();
        }
    }

    /**
     * A column of a query placed in a level.
     */
    private static final class Column {
        /**
         * The query whose rows the index refers to; fill writes a column only from its own Part's
         * rows.
         */
        final Part part;
        /**
         * Not final because buildType may move a reference column down into the referenced level.
         */
        Node node;
        String name;
        final int index;
        final Field field;
        /**
         * Set by buildType for the level's id column and for moved reference keys.
         */
        boolean primaryKey;
        DynamicSimpleProperty property;

        Column(Part part, Node node, String name, int index, Field field) {
            this.part = part;
            this.node = node;
            this.name = name;
            this.index = index;
            this.field = field;
        }
    }

    /**
     * A select item as written and its parsed field.
     */
    private static final class Item {
        final String text;
        final List<PropertyField> fields;
        final Node node;

        Item(String text, List<PropertyField> fields, Node node) {
            this.text = text;
            this.fields = fields;
            this.node = node;
        }
    }

    /**
     * One query of the plan.
     */
    private final class Part {
        final List<Item> items = new ArrayList<>();
        /**
         * Levels whose ids this query selects under the aliases orm_qid_0, orm_qid_1, ... in list
         * order; run always puts the root first.
         */
        final List<Node> idNodes = new ArrayList<>();
        /**
         * Holds the result column index of each level's id, only for ids actually found in the
         * RowMeta.
         */
        final Map<Node, Integer> idIndex = new HashMap<>();
        final List<Column> columns = new ArrayList<>();
        /**
         * The levels this query fills: those with a column or id here, plus all their ancestors.
         * fill skips child levels that are not in this set.
         */
        final Set<Node> active = new HashSet<>();
        /**
         * The open DataSet; it is closed through close in run's finally.
         */
        DataSet ds;

        String select() {
            StringBuilder sb = new StringBuilder();
            for (Item item : items) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(item.text);
            }
            for (int i = 0; i < idNodes.size(); i++) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                // Appends "idPath orm_qid_i" after the user's items, so each id can be found by
                // its alias whatever the user named the fields.
                sb.append(idNodes.get(i).idPath).append(' ').append(idAlias(i));
            }
            return sb.toString();
        }

        String idAlias(int i) {
            return ID_ALIAS_PREFIX + i;
        }

        /**
         * True when this query returns one row per collection row, and so possibly several rows
         * per root.
         */
        boolean reachesCollection() {
            for (Node n : idNodes) {
                if (n.kind == Kind.COLLECTION) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The claiming order matters. Ids are claimed first, then the columns of the user's items
         * by alias, then every column left over; each index is placed only once.
         */
        void run(QFilter[] queryFilters, String queryOrderBys, int length) {
            ds = impl.queryDataSet(ALGO_KEY, entityName, select(), false, queryFilters, null, null, queryOrderBys, 0,
                    length, null);
            RowMeta meta = ds.getRowMeta();
            Set<Integer> claimed = new HashSet<>();
            for (int i = 0; i < idNodes.size(); i++) {
                // When an alias is missing from the RowMeta, its level gets no id index; fill then
                // keys that level's rows by value instead.
                int index = meta.getFieldIndex(idAlias(i), false);
                if (index >= 0) {
                    claimed.add(index);
                    Node node = idNodes.get(i);
                    idIndex.put(node, index);
                    // The first Part that reads a level's id fixes its field, which buildType uses
                    // when the id is not selected.
                    if (node.idField == null) {
                        node.idField = meta.getField(index);
                    }
                }
            }
            for (Item item : items) {
                for (PropertyField field : item.fields) {
                    // Items without a property expression are left for the leftover pass, which
                    // places them by their alias.
                    if (field.getPropertySegExpress() == null) {
                        continue;
                    }
                    int index = meta.getFieldIndex(field.getAlias(), false);
                    // A column that is already claimed (an id, or a field met earlier) is not
                    // placed twice.
                    if (index < 0 || !claimed.add(index)) {
                        continue;
                    }
                    addColumn(new Column(this, resolve(relative(field.getFullObjectName())),
                            lastSegment(field.getAlias()), index, meta.getField(index)));
                }
            }
            for (int index = 0, n = meta.getFieldCount(); index < n; index++) {
                if (claimed.contains(index)) {
                    continue;
                }
                // Leftover columns are placed by alias: leading segments that name levels choose
                // the node, and the rest stays in the name. E.g. "entry.material.name" goes to
                // entry.material as name, while "entry.x.y" with no level x goes to entry as
                // "x.y".
                String alias = relative(meta.getFieldName(index));
                int dot = alias.lastIndexOf('.');
                Node node = root;
                String name = alias;
                // With dot > 0, an alias that starts with a dot stays whole at the root.
                if (dot > 0) {
                    String[] segments = alias.substring(0, dot).split("\\.");
                    int s = 0;
                    for (; s < segments.length; s++) {
                        Node c = node.child(segments[s]);
                        if (c == null) {
                            break;
                        }
                        node = c;
                    }
                    StringBuilder rest = new StringBuilder();
                    for (; s < segments.length; s++) {
                        rest.append(segments[s]).append('.');
                    }
                    name = rest.append(alias.substring(dot + 1)).toString();
                }
                addColumn(new Column(this, node, name, index, meta.getField(index)));
            }
            // Levels with an id here are active even when none of their columns came from this
            // query, so their rows are still created.
            for (Node node : idIndex.keySet()) {
                activate(node);
            }
        }

        private void addColumn(Column column) {
            column.node.columns.add(column);
            columns.add(column);
            activate(column.node);
        }

        void activate(Node node) {
            // Stops at the first level that is already active, since its ancestors were activated
            // along with it.
            for (Node n = node; n != null && active.add(n); n = n.parent) {
                // the level and the levels above it are filled by this query
            }
        }

        void close() {
            // ds is null when the Part never ran, e.g. a collection Part skipped because no root
            // was read.
            if (ds != null) {
                ds.close();
            }
        }
    }

    private final ORMImplBase impl;

    private final String entityName;

    private final String selectFields;

    private final QFilter[] filters;

    private final String orderBys;

    private final int top;

    private final boolean split;

    private final Map<String, IDataEntityType> entityTypeCache;

    private Node root;

    /**
     * Rows read across all Parts of this run, checked against maxRows.
     */
    private int rowCount;

    /**
     * Read from ORMConfig.QUERY_DEFAULT_TOP for the current tenant at the start of run.
     */
    private int maxRows;

    /**
     * Set once the limit is first passed, so ORMUtil.checkSize runs at most once per run.
     */
    private boolean sizeChecked;

    /** root objects by their key */
    private final Map<Object, DynamicObject> roots = new LinkedHashMap<>();

    /** rows of each collection of each object by their key */
    private final Map<DynamicObject, Map<Node, Map<Object, DynamicObject>>> rowsByKey = new IdentityHashMap<>();

    /**
     * @param split true for query00: split several collections into queries of their own, and
     *              report an exceeded row limit as {@link ORMException#exceedToDynamicMaxSize}
     */
    StructuredQuery(ORMImplBase impl, String entityName, String selectFields, QFilter[] filters, String orderBys,
            int top, boolean split) {
        this.impl = impl;
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
        this.orderBys = orderBys;
        this.top = top;
        this.split = split;
        // The ORM object's own cache, so types resolved here are shared with it.
        this.entityTypeCache = impl.entityTypeCache;
    }

    DynamicObjectCollection run() {
        IDataEntityType dt = ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache);
        // The root's path is empty, because all select paths are first made relative to the entity
        // name.
        root = new Node(null, Kind.ROOT, dt.getName(), "", dt);
        root.idName = dt.getPrimaryKey().getName();
        root.idPath = root.idName;
        // RequestContext.get() must return a context here, since the tenant decides the row limit.
        maxRows = ORMConfig.QUERY_DEFAULT_TOP.getInt(RequestContext.get().getTenantId());

        List<Item> items = new ArrayList<>();
        for (String text : splitItems(selectFields)) {
            // Each item is parsed on its own so that it keeps its own text for the select; one
            // item may give several fields.
            List<PropertyField> fields = SelectFields.parseFrom(text).createPropertyFields(entityName);
            Node node = null;
            for (PropertyField field : fields) {
                String objectPath = relative(field.getFullObjectName());
                if (node == null) {
                    // An item belongs to the level of its first field only; later fields still
                    // register their ids.
                    node = resolve(objectPath);
                }
                // Ids are registered for every field path, so a collection reached only by a later
                // field still gets an id.
                registerIds(objectPath.isEmpty() ? field.getName() : objectPath + '.' + field.getName());
            }
            items.add(new Item(text, fields, node == null ? root : node));
        }

        // the items of each group: root level first, then each collection under the root
        Map<Node, List<Item>> groups = new LinkedHashMap<>();
        // The root level's null key is put first, so it exists even when empty and comes first in
        // iteration.
        groups.put(null, new ArrayList<>());
        for (Item item : items) {
            // group() gives the outermost collection, so sub-entries stay with their top entry
            // collection.
            groups.computeIfAbsent(item.node.group(), k -> new ArrayList<>()).add(item);
        }
        List<Part> parts = new ArrayList<>();
        try {
            // Two groups or fewer means the root plus at most one collection, which one query
            // returns without a cross product. E.g. selecting name, entry.qty and entry2.qty gives
            // three groups, and only query00 then splits.
            if (!split || groups.size() <= 2) {
                Part part = new Part();
                part.items.addAll(items);
                part.idNodes.add(root);
                // Adds the ids of every collection level built while parsing, so each entry row
                // can be told apart.
                addCollectionIds(part, root);
                parts.add(part);
                part.run(filters, orderBys, sqlLength(part));
                // Runs after part.run, because the columns exist only once the Part has read its
                // RowMeta.
                buildType(root);
                readRows(part, true);
            } else {
                Part rootPart = new Part();
                rootPart.items.addAll(groups.get(null));
                rootPart.idNodes.add(root);
                parts.add(rootPart);
                // The root query keeps the user's filters, order and top; RowUtil.persist below
                // keeps each row usable after the iteration moves on.
                rootPart.run(filters, orderBys, sqlLength(rootPart));
                List<Row> rootRows = new ArrayList<>();
                int rootIdIndex = rootPart.idIndex.get(root);
                Map<Object, Object> rootIdsByKey = new LinkedHashMap<>();
                for (Row row : rootPart.ds) {
                    countRow();
                    Object id = row.get(rootIdIndex);
                    Object key = key(id);
                    // A row is kept when its key was already seen or while fewer than top keys are
                    // held; top < 0 means no limit. E.g. with top 2 and keys 7,7,9,4, the rows of
                    // 7, 7 and 9 are kept and 4 is dropped. Rows with a null key are always
                    // dropped.
                    if (key != null && (rootIdsByKey.containsKey(key) || top < 0 || rootIdsByKey.size() < top)) {
                        // putIfAbsent keeps the first raw id of each key; these raw ids become the
                        // values of the in-filter.
                        rootIdsByKey.putIfAbsent(key, id);
                        rootRows.add(RowUtil.persist(row));
                    }
                }
                List<Object> rootIds = new ArrayList<>(rootIdsByKey.values());
                List<Part> collectionParts = new ArrayList<>();
                for (Map.Entry<Node, List<Item>> group : groups.entrySet()) {
                    if (group.getKey() == null) {
                        continue;
                    }
                    Part part = new Part();
                    part.items.addAll(group.getValue());
                    // The root id is selected as well, so each collection row can be attached to
                    // its root.
                    part.idNodes.add(root);
                    addCollectionIds(part, group.getKey());
                    parts.add(part);
                    collectionParts.add(part);
                    // With no roots the query is not run; the read loop below skips Parts without
                    // a DataSet.
                    if (!rootIds.isEmpty()) {
                        // Length -1, because the root restriction already bounds the rows and top
                        // applies to roots, not rows.
                        part.run(withRootIds(rootIds), collectionOrderBys(part, group.getKey()), -1);
                    }
                }
                // Built after all Parts have run, so the columns of every query are in their
                // levels.
                buildType(root);
                for (Row row : rootRows) {
                    // Root objects come from the buffered root rows first. The collection Parts
                    // then only attach rows (createRoots false), so a row whose root is not among
                    // them is dropped.
                    fill(rootPart, row, true);
                }
                for (Part part : collectionParts) {
                    if (part.ds != null) {
                        readRows(part, false);
                    }
                }
            }
        } finally {
            // Closes every Part that was created, also when run, buildType or fill throws.
            for (Part part : parts) {
                part.close();
            }
        }
        DynamicObjectCollection ret = new DynamicObjectCollection(root.type, null);
        ret.addAll(roots.values());
        return ret;
    }

    /**
     * Adds the ids of the collections at or below the given level (in path order).
     */
    private void addCollectionIds(Part part, Node from) {
        // A collection with no recorded id path adds no id; fill then makes each of its rows with
        // a non-null value into an item of its own.
        if (from.kind == Kind.COLLECTION && from.idPath != null) {
            part.idNodes.add(from);
        }
        for (Node c : from.children.values()) {
            addCollectionIds(part, c);
        }
    }

    /**
     * The row limit given to the SQL: top when each root has one row.
     */
    private int sqlLength(Part part) {
        // A negative top means no limit.
        if (top < 0) {
            return -1;
        }
        // E.g. top 10 with only root fields and root filters gives a limit of 10 rows. Adding
        // entry.qty gives -1, and fill then stops creating roots after ten.
        return part.reachesCollection() || filtersOrOrderReachCollection() ? -1 : top;
    }

    private boolean filtersOrOrderReachCollection() {
        try {
            if (filters != null) {
                for (QFilter f : filters) {
                    if (f == null) {
                        continue;
                    }
                    if (reachesCollection(f.getProperties())) {
                        return true;
                    }
                    // Nested filters are checked too, because a condition there on an entry field
                    // also multiplies the rows.
                    for (QFilter.QFilterNest nest : f.getNests(true)) {
                        if (nest != null && nest.getFilter() != null && reachesCollection(nest.getFilter().getProperties())) {
                            return true;
                        }
                    }
                }
            }
            for (String item : splitItems(orderBys)) {
                for (OrderByInfo info : OrderBys.parseFrom(item).createOrderInfos(entityName)) {
                    if (reachesCollection(info.getPropertySegExpress().getFullPropertyNames().toArray(new String[0]))) {
                        return true;
                    }
                }
            }
            return false;
        } catch (RuntimeException e) {
            // A property that cannot be analysed counts as reaching a collection; the query then
            // reads without a row limit and top is applied to roots instead.
            return true;
        }
    }

    private boolean reachesCollection(String[] properties) {
        for (String p : properties) {
            // An empty id set from ORMUtil means the path crosses no one-to-many level.
            if (!ORMUtil.allOneToMoreIdProperty(entityName, entityName + '.' + relative(p), entityTypeCache).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The user's filters (copied) and the root key restriction.
     */
    private QFilter[] withRootIds(List<Object> rootIds) {
        List<QFilter> list = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    list.add(f.copy());
                }
            }
        }
        // The root's key property limits this query to the roots that the root query kept.
        list.add(new QFilter(root.idName, "in", rootIds));
        return list.toArray(new QFilter[list.size()]);
    }

    /**
     * The user's order items on the root level or this collection, then the ids of the
     * collection's levels.
     */
    private String collectionOrderBys(Part part, Node group) {
        List<String> order = new ArrayList<>();
        try {
            for (String item : splitItems(orderBys)) {
                boolean keep = true;
                for (OrderByInfo info : OrderBys.parseFrom(item).createOrderInfos(entityName)) {
                    for (String p : info.getPropertySegExpress().getFullPropertyNames()) {
                        // An order item is dropped when any of its properties passes through a
                        // different top collection; root-level and reference properties (null
                        // path) keep it.
                        String g = topCollectionPath(relative(p));
                        if (g != null && !g.equalsIgnoreCase(group.path)) {
                            keep = false;
                        }
                    }
                }
                if (keep) {
                    order.add(item);
                }
            }
        } catch (RuntimeException e) {
            // If the order cannot be parsed, only the level ids order the rows.
            order.clear();
        }
        // The level ids come last, so the rows of one collection row stay together in a fixed
        // order after the user's items.
        for (Node n : part.idNodes) {
            if (n.kind == Kind.COLLECTION) {
                order.add(n.idPath);
            }
        }
        return String.join(",", order);
    }

    private void readRows(Part part, boolean createRoots) {
        for (Row row : part.ds) {
            countRow();
            fill(part, row, createRoots);
        }
    }

    private void countRow() {
        rowCount++;
        // The check first fires when rowCount exceeds maxRows, e.g. at row 10001 when maxRows is
        // 10000, and only once.
        if (!sizeChecked && rowCount > maxRows) {
            sizeChecked = true;
            if (split) {
                try {
                    ORMUtil.checkSize(rowCount);
                } catch (ORMException e) {
                    // query00 reports the failure as exceedToDynamicMaxSize, with the message of
                    // the underlying cause when there is one.
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    throw new ORMException(ORMException.exceedToDynamicMaxSize, cause.getMessage());
                }
            } else {
                ORMUtil.checkSize(rowCount);
            }
        }
    }

    private void fill(Part part, Row row, boolean createRoots) {
        // Rows with a null root id are skipped.
        Object key = key(row.get(part.idIndex.get(root)));
        if (key == null) {
            return;
        }
        DynamicObject obj = roots.get(key);
        boolean created = false;
        if (obj == null) {
            // Once top roots exist, rows of new roots are ignored, while rows of known roots still
            // add entry rows.
            if (!createRoots || top >= 0 && roots.size() >= top) {
                return;
            }
            obj = newObject(root, part, row);
            roots.put(key, obj);
            created = true;
        }
        fill(part, root, obj, row, created);
    }

    private void fill(Part part, Node node, DynamicObject obj, Row row, boolean created) {
        // Simple columns are written only when the object is new, so later rows of the same object
        // only add child rows and the first row's values win.
        if (created) {
            obj.beginInit();
            try {
                for (Column c : node.columns) {
                    // Columns from another Part are left for that Part's rows.
                    if (c.property != null && c.part == part) {
                        obj.set(c.property, row.get(c.index));
                    }
                }
            } finally {
                // endInit runs in finally so the object leaves init mode even if a set fails.
                obj.endInit();
            }
        }
        for (Node child : node.children.values()) {
            if (!part.active.contains(child)) {
                continue;
            }
            if (child.kind == Kind.COMPLEX) {
                // One referenced object per owner: the first row creates it, and later rows fill
                // only its children.
                DynamicObject ref = (DynamicObject) obj.get(child.name);
                boolean refCreated = false;
                if (ref == null) {
                    ref = newObject(child, part, row);
                    obj.beginInit();
                    try {
                        obj.set(child.name, ref);
                    } finally {
                        obj.endInit();
                    }
                    refCreated = true;
                }
                fill(part, child, ref, row, refCreated);
            } else {
                Integer idIndex = part.idIndex.get(child);
                Object key;
                if (idIndex != null) {
                    key = key(row.get(idIndex));
                    if (key == null) {
                        continue;
                    }
                } else {
                    // A collection without an id index gets a fresh key for each row that has any
                    // value under it, so such rows are never merged.
                    if (!hasValue(part, child, row)) {
                        continue;
                    }
                    key = new Object();
                }
                // Keys are kept per owner object and per level, so the same entry id under two
                // roots gives two rows.
                Map<Object, DynamicObject> byKey = rowsByKey.computeIfAbsent(obj, k -> new HashMap<>())
                        .computeIfAbsent(child, k -> new HashMap<>());
                DynamicObject item = byKey.get(key);
                boolean itemCreated = false;
                if (item == null) {
                    item = newObject(child, part, row);
                    obj.getDynamicObjectCollection(child.name).add(item);
                    byKey.put(key, item);
                    itemCreated = true;
                }
                fill(part, child, item, row, itemCreated);
            }
        }
    }

    private boolean hasValue(Part part, Node node, Row row) {
        // Looks for a non-null column of this Part placed at this level or below it.
        for (Column c : part.columns) {
            for (Node n = c.node; n != null; n = n.parent) {
                if (n == node) {
                    if (row.get(c.index) != null) {
                        return true;
                    }
                    // Each column is tested against this level once; the search then moves on to
                    // the next column.
                    break;
                }
            }
        }
        return false;
    }

    private DynamicObject newObject(Node node, Part part, Row row) {
        // node.type must already be built; the id is written only when it is not also a selected
        // column.
        DynamicObject obj = new DynamicObject(node.type, true);
        if (node.idProperty != null) {
            Integer idIndex = part.idIndex.get(node);
            if (idIndex != null) {
                obj.beginInit();
                try {
                    obj.set(node.idProperty, row.get(idIndex));
                } finally {
                    obj.endInit();
                }
            }
        }
        return obj;
    }

    /**
     * Builds the type of a level and of the levels below it from the columns placed in them.
     */
    private void buildType(Node node) {
        DynamicObjectType type = new DynamicObjectType(node.name);
        Set<String> names = new HashSet<>();
        for (Node c : node.children.values()) {
            // Child level names are reserved first, so a selected column cannot take the name of a
            // collection or reference property.
            names.add(c.name.toLowerCase(Locale.ENGLISH));
        }
        // a reference selected next to fields of the referenced object is that object's key
        for (Column c : new ArrayList<>(node.columns)) {
            // A column whose name matches a reference child holds that reference's key.
            Node child = node.children.get(c.name.toLowerCase(Locale.ENGLISH));
            if (child == null || child.kind != Kind.COMPLEX) {
                continue;
            }
            node.columns.remove(c);
            String pkName = child.pkName();
            boolean present = false;
            for (Column cc : child.columns) {
                if (cc.name.equalsIgnoreCase(pkName)) {
                    present = true;
                }
            }
            // When the referenced object already has its key selected, the reference column is
            // dropped from the result.
            if (!present) {
                c.node = child;
                c.name = pkName;
                c.primaryKey = true;
                // Inserted first so the key becomes the first property of the referenced type;
                // activate lets fill reach that level from this column's Part.
                child.columns.add(0, c);
                c.part.activate(child);
            }
        }
        // Referenced objects get no primary key of their own unless a key column was moved down
        // into them.
        String idName = node.kind == Kind.COMPLEX ? null : node.idName;
        boolean idSelected = false;
        for (Column c : node.columns) {
            String lower = c.name.toLowerCase(Locale.ENGLISH);
            if (names.contains(lower)) {
                // E.g. a column at index 3 whose name is taken becomes Property3, or Property3_ if
                // that name is taken too.
                c.name = "Property" + c.index;
                lower = c.name.toLowerCase(Locale.ENGLISH);
                while (names.contains(lower)) {
                    c.name = c.name + '_';
                    lower = c.name.toLowerCase(Locale.ENGLISH);
                }
            }
            names.add(lower);
            DynamicSimpleProperty p = new DynamicSimpleProperty(c.name, javaType(c.field), null);
            // Only the first column matching the id name becomes the primary key.
            if (idName != null && c.name.equalsIgnoreCase(idName) && !idSelected) {
                c.primaryKey = true;
                idSelected = true;
            }
            p.setPrimaryKey(c.primaryKey);
            c.property = type.registerSimpleProperty(p);
        }
        // The id is added as a property of its own only when no column supplies it, some Part has
        // read it and its name is still free.
        if (idName != null && !idSelected && node.idField != null && !names.contains(idName.toLowerCase(Locale.ENGLISH))) {
            DynamicSimpleProperty p = new DynamicSimpleProperty(idName, javaType(node.idField), null);
            p.setPrimaryKey(true);
            node.idProperty = type.registerSimpleProperty(p);
            names.add(idName.toLowerCase(Locale.ENGLISH));
        }
        node.type = type;
        for (Node c : node.children.values()) {
            // Children are built after this level's own properties, so collection and reference
            // properties come after the simple ones in the type.
            buildType(c);
            if (c.kind == Kind.COLLECTION) {
                type.registerCollectionProperty(new DynamicCollectionProperty(c.name, c.type));
            } else {
                type.registerComplexProperty(new DynamicComplexProperty(c.name, c.type));
            }
        }
    }

    private static Class<?> javaType(Field field) {
        if (field == null || field.getDataType() == null) {
            return Object.class;
        }
        // Data types with no mapping fall back to Object.
        Class<?> type = ORMUtil.getPropertyType(field.getDataType());
        return type == null ? Object.class : type;
    }

    /**
     * Records the ids of the one-to-many levels on a property path.
     */
    private void registerIds(String propertyPath) {
        Set<String> ids;
        try {
            // Each returned id is a path whose part before the last dot names a level and whose
            // last part is the id property.
            ids = ORMUtil.allOneToMoreIdProperty(entityName, entityName + '.' + propertyPath, entityTypeCache);
        } catch (RuntimeException e) {
            // an unknown path: the query reports it
            return;
        }
        for (String id : ids) {
            String rel = relative(id);
            int dot = rel.lastIndexOf('.');
            // An id with no level before it, the root's own key, is skipped.
            if (dot <= 0) {
                continue;
            }
            Node node = resolveExactly(rel.substring(0, dot));
            // Only collection levels take an id path; a reference level on the way stays without a
            // key.
            if (node != null && node.kind == Kind.COLLECTION) {
                node.idPath = rel;
                node.idName = rel.substring(dot + 1);
            }
        }
    }

    /**
     * The path of the first collection a property path goes through, or null; no level is made.
     */
    private String topCollectionPath(String propertyPath) {
        IDataEntityType type = root.metaType;
        StringBuilder path = new StringBuilder();
        String[] segments = propertyPath.split("\\.");
        // The last segment is the property itself and is not examined; a path through a simple
        // property ends with null.
        for (int i = 0; i < segments.length - 1 && type != null; i++) {
            IDataEntityProperty dp = type.getProperties().get(segments[i].trim());
            if (dp == null) {
                return null;
            }
            if (path.length() > 0) {
                path.append('.');
            }
            path.append(dp.getName());
            if (dp instanceof ICollectionProperty) {
                return path.toString();
            }
            // A property that is not a reference ends the descent, and the loop then returns null.
            type = dp instanceof IComplexProperty ? ((IComplexProperty) dp).getComplexType() : null;
        }
        return null;
    }

    /**
     * The deepest level reached along an object path.
     */
    private Node resolve(String objectPath) {
        Node node = root;
        if (objectPath == null || objectPath.isEmpty()) {
            return node;
        }
        // Stops at the first segment that is not a level and keeps the deepest level found; e.g.
        // "entry.qty" with no level qty resolves to entry.
        for (String segment : objectPath.split("\\.")) {
            Node c = node.child(segment);
            if (c == null) {
                break;
            }
            node = c;
        }
        return node;
    }

    private Node resolveExactly(String objectPath) {
        Node node = root;
        for (String segment : objectPath.split("\\.")) {
            // Unlike resolve, any unknown segment gives null.
            node = node.child(segment);
            if (node == null) {
                return null;
            }
        }
        return node;
    }

    /**
     * A path without the leading root entity name.
     */
    private String relative(String path) {
        if (path == null) {
            return "";
        }
        String p = path.trim();
        String rootName = entityName.trim();
        // The match ignores case. E.g. with entity bd_material, "BD_MATERIAL.name" becomes "name",
        // while "bd_materialx.name" stays as it is.
        if (p.equalsIgnoreCase(rootName)) {
            return "";
        }
        if (p.length() > rootName.length() && p.charAt(rootName.length()) == '.'
                && p.regionMatches(true, 0, rootName, 0, rootName.length())) {
            return p.substring(rootName.length() + 1);
        }
        return p;
    }

    private static String lastSegment(String alias) {
        int dot = alias.lastIndexOf('.');
        return dot < 0 ? alias : alias.substring(dot + 1);
    }

    /**
     * The key of an id value: whole numbers of any type compare equal.
     */
    private static Object key(Object value) {
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            // Whole-number ids of the smaller types become Long, so 5 and 5L find the same object.
            return ((Number) value).longValue();
        }
        if (value instanceof BigDecimal) {
            BigDecimal d = (BigDecimal) value;
            // Zero maps to BigDecimal.ZERO and other values lose trailing zeros, so 5.0 and 5.00
            // give the same key.
            return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
        }
        return value;
    }

    /**
     * The comma-separated items of a select or order list; commas inside parentheses or quotes
     * do not separate.
     */
    private static List<String> splitItems(String list) {
        if (list == null || list.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<String> items = new ArrayList<>();
        int depth = 0;
        char quote = 0;
        int start = 0;
        for (int i = 0, n = list.length(); i < n; i++) {
            char ch = list.charAt(i);
            // Inside quotes only the same quote character ends the quoted part, so commas and
            // parentheses there are plain text.
            if (quote != 0) {
                if (ch == quote) {
                    quote = 0;
                }
            } else if (ch == '\'' || ch == '"') {
                quote = ch;
            } else if (ch == '(') {
                depth++;
            } else if (ch == ')') {
                depth--;
            } else if (ch == ',' && depth == 0) {
                addItem(items, list.substring(start, i));
                start = i + 1;
            }
        }
        // The text after the last comma is the final item; e.g. "a, f(b,c) ,'x,y'" gives a, f(b,c)
        // and 'x,y'.
        addItem(items, list.substring(start));
        return items;
    }

    private static void addItem(List<String> items, String item) {
        String text = item.trim();
        // Blank items, such as one after a trailing comma, are dropped.
        if (!text.isEmpty()) {
            items.add(text);
        }
    }
}
