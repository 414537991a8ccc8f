/*
 * Builds the tree of entity items that a query resolves property names against. It starts at a
 * root entity type and descends into entry collections and, up to a depth limit, into referenced
 * base data. Each item indexes its properties by lower-cased name. It holds a multi-language entry
 * as a separate locale item, and its other entries and references as sub items, each with the join
 * linking it to its parent. Lookups fall back through the locale item, a one-time reload of a base
 * data item's full type, a null placeholder or a multi-select property before failing.
 * toEntityItemMap flattens the tree by dotted object name.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.ORMHint;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;

public class EntityItem {

    /**
     * Dotted path from the root, such as "bill.customer"; it is also this item's key in
     * toEntityItemMap.
     */
    private String fullObjectName;

    public IDataEntityType entityType;

    /**
     * True for the root; sub items start with only the properties their type carried and can be
     * widened once by replaceFullProperties.
     */
    private boolean withFullProperties = false;

    // lower-cased property name to property item
    private Map<String, EntityItemProperty> propertyMap;

    // multi-language sub item, searched when a property is not found directly
    private EntityItem locale;
    EntityItem parentItem;
    public EntityItemJoinProperty joinProperty;

    // join object set
    List<EntityItem> subItems;

    /**
     * Shared by every item of a tree and handed to each property and join it creates.
     */
    private Map<String, IDataEntityType> entityTypeCache;

    private ORMHint hint;

    private EntityItem() {
    }

    /**
     * Root item: no parent or join, full properties, level 1 and a lower-cased name.
     */
    static EntityItem from(IDataEntityType entityType, String objectName, int maxLevel,
                           Map<String, IDataEntityType> entityTypeCache, ORMHint hint) {
        return from(null, null, entityType, true, objectName.toLowerCase(), 1, maxLevel,
                entityTypeCache, hint);
    }

    static EntityItem from(EntityItem parentItem, EntityItemJoinProperty joinProperty,
                           IDataEntityType entityType, boolean withFullProperties, String fullObjectName, int curLevel,
                           int maxLevel, Map<String, IDataEntityType> entityTypeCache,
                           ORMHint hint) {
        EntityItem item = new EntityItem();
        item.fullObjectName = fullObjectName;
        item.entityType = entityType;
        item.withFullProperties = withFullProperties;
        item.parentItem = parentItem;
        item.joinProperty = joinProperty;
        item.propertyMap = new HashMap<>(16);
        item.subItems = new ArrayList<>();
        item.entityTypeCache = entityTypeCache;
        item.hint = hint;

        // Children attach themselves here, so the recursive calls below need their result only in
        // the locale case.
        if (parentItem != null) {
            parentItem.subItems.add(item);
        }

        Map<String, EntityItemProperty> map = new HashMap<>();
        DataEntityPropertyCollection ps = entityType.getProperties();
        int n = ps.size();
        for (int i = 0; i < n; i++) {
            IDataEntityProperty p = ps.get(i);
            String fullname;
            // Properties of an item with an empty name keep their bare name; all others are
            // prefixed with the item's path.
            if (fullObjectName.length() > 0) {
                fullname = new StringBuilder(fullObjectName.length() + 10).append(fullObjectName)
                        .append('.').append(p.getName()).toString();
            } else {
                fullname = p.getName();
            }
            EntityItemProperty pi = new EntityItemProperty(item, p, entityTypeCache);

            if (p instanceof ICollectionProperty) { // entry
                map.put(fullname, pi);

                ICollectionProperty cp = (ICollectionProperty) p;
                EntityItemJoinProperty joinP = new EntityItemJoinProperty(item, p, entityTypeCache);

                // A multi-language entry shares its parent's name and level and is kept in locale
                // rather than subItems, so getPropertyItem searches it but it is not listed as a
                // join.
                if (p instanceof DynamicLocaleProperty) {
                    String entryAliasName = fullObjectName;
                    EntityItem locale = from(item, joinP, cp.getItemType(), false, entryAliasName,
                            curLevel, maxLevel, entityTypeCache, hint);
                    item.locale = locale;
                    item.subItems.remove(locale);
                } else {
                    // Other entries become sub items named after their item type; entries do not
                    // raise curLevel, so only references count toward maxLevel.
                    String entryAliasName;
                    if (fullObjectName.length() > 0) {
                        entryAliasName = new StringBuilder(fullObjectName.length() + 10)
                                .append(fullObjectName).append('.')
                                .append(cp.getItemType().getName()).toString();
                    } else {
                        entryAliasName = cp.getItemType().getName();
                    }
                    from(item, joinP, cp.getItemType(), false, entryAliasName, curLevel, maxLevel,
                            entityTypeCache, hint);
                }

            } else if (p instanceof IComplexProperty) {
                // References marked as database-ignored are neither registered nor joined.
                if (!ORMUtil.isDbIgnoreRefBaseData(p)) {
                    map.put(fullname, pi);

                    // With maxLevel 2, the root's references are joined at level 2, while their
                    // own references are registered but not followed.
                    if (curLevel < maxLevel) {
                        IComplexProperty cp = (IComplexProperty) p;
                        EntityItemJoinProperty joinP = new EntityItemJoinProperty(item, p,
                                entityTypeCache);
                        IDataEntityType type = ORMConfiguration
                                .innerGetBaseDataEntityType(cp, entityTypeCache);
                        from(item, joinP, type, false,
                                new StringBuilder(fullObjectName.length() + 10)
                                        .append(fullObjectName).append('.')
                                        .append(cp.getName().toLowerCase()).toString(),
                                curLevel + 1, maxLevel, entityTypeCache, hint);
                    }
                }
            } else if (!ORMUtil.isDbIgnore(p)) {
                map.put(fullname, pi);
            }
        }

        // Re-keys by lower-cased property name, the form getPropertyItem looks up.
        for (EntityItemProperty eip : map.values()) {
            item.propertyMap.put(eip.getPropertyName().toLowerCase(), eip);
        }

        // A multi-basedata item also answers to the owning entity's primary key name, through a
        // simple property with that key's name, type and alias.
        if (ORMConfiguration.isMulBasedata(entityType)) {
            IDataEntityType mulbdMainEntityType = entityType.getParent();
            IDataEntityProperty pkProperty = mulbdMainEntityType.getPrimaryKey();
            DynamicSimpleProperty fakeProperty = new DynamicSimpleProperty(pkProperty.getName(),
                    pkProperty.getPropertyType(), null);
            fakeProperty.setAlias(pkProperty.getAlias());
            item.propertyMap.put(pkProperty.getName().toLowerCase(),
                    new EntityItemProperty(item, fakeProperty, entityTypeCache));
        }
        return item;
    }

    /**
     * Flattens depth-first; when an object name repeats, the item reached first is kept.
     */
    Map<String, EntityItem> toEntityItemMap() {
        Map<String, EntityItem> entityItemMap = new HashMap<>(5);
        entityItemMap.put(fullObjectName, this);
        for (EntityItem subItem : subItems) {
            Map<String, EntityItem> subMap = subItem.toEntityItemMap();

            for (Map.Entry<String, EntityItem> entry : subMap.entrySet()) {
                if (!entityItemMap.containsKey(entry.getKey())) {
                    entityItemMap.put(entry.getKey(), entry.getValue());
                }
            }
        }

        return entityItemMap;
    }

    public EntityItemProperty getPropertyItem(String propertyName) {
        // Case-insensitive entry point; calls from here never mark the lookup as a locale search.
        return getPropertyItem(propertyName.toLowerCase(), false);
    }

    /**
     * get entity property
     */
    private EntityItemProperty getPropertyItem(String propertyName, boolean isLocale) {
        EntityItemProperty ret = propertyMap.get(propertyName);
        if (ret != null) {
            return ret;
        }

        // The locale item is searched with isLocale true, so it returns null instead of running
        // the later fallbacks itself.
        if (locale != null) {
            ret = locale.getPropertyItem(propertyName, true);
            if (ret != null) {
                return ret;
            }
        }

        // A partial base data item reloads its full type once and retries; withFullProperties is
        // set first, so this does not repeat.
        if (!withFullProperties && ORMConfiguration.isBasedata(entityType)) {
            replaceFullProperties();
            return getPropertyItem(propertyName);
        }

        if (isLocale) {
            return null;
        }

        // The hint turns an unknown name into a String column aliased __NULL_FIELD instead of an
        // error.
        if (hint.isSelectNullIfNotExistsProperty()) {
            DynamicSimpleProperty property = new DynamicSimpleProperty(propertyName, String.class,
                    null);
            property.setAlias("__NULL_FIELD");
            return new EntityItemProperty(this, property, null);
        }

        // On a multi-basedata item, an unknown name maps to a multi-select property aliased to the
        // owning entity's primary key, typed Long when this item's key is Long and String
        // otherwise.
        if (ORMConfiguration.isMulBasedata(entityType)) {
            IDataEntityType mulbdMainEntityType = entityType.getParent();

            String name = mulbdMainEntityType.getPrimaryKey().getAlias();
            MultiSelectProperty property;
            if ("java.lang.Long"
                    .equalsIgnoreCase(entityType.getPrimaryKey().getPropertyType().getName())) {
                property = new MultiSelectProperty(name, Long.class, null, entityType.getParent());
            } else {
                property = new MultiSelectProperty(name, String.class, null, entityType.getParent());
            }
            property.setAlias(name);
            return new EntityItemProperty(this, property, null);
        }

        throw new NoSuchPropertyException(
                BosRes.get("bos-ormengine", "EntityItem_0",
                        "Entity %1$s's property %2$s does not exist;Or the property's db field is not configured.",
                        new Object[] {fullObjectName, propertyName }));
    }

    void replaceFullProperties() {
        // Set before rebuilding, so the retry in getPropertyItem cannot come back here.
        withFullProperties = true;
        entityType = ORMConfiguration.innerGetDataEntityType(entityType.getName(), entityTypeCache);
        // Rebuilds from the full type with maxLevel 1, so entries are built but references are not
        // joined; names already present keep their items, and only new ones are merged and
        // re-pointed at this item.
        EntityItem fullEI = from(entityType, fullObjectName, 1, entityTypeCache, hint);
        locale = fullEI.locale;

        subItems.addAll(fullEI.subItems);
        for (Map.Entry<String, EntityItemProperty> entry : fullEI.propertyMap.entrySet()) {
            if (!propertyMap.containsKey(entry.getKey())) {
                propertyMap.put(entry.getKey(), entry.getValue());
                entry.getValue().replaceFullPropertiesEntityItem(this);
            }
        }
    }

    public String getFullObjectName() {
        return fullObjectName;
    }

    public EntityItem getParentEntityItem() {
        return parentItem;
    }

    /**
     * Needs joinProperty and parentItem, so it applies to sub items only. It uses the collection's
     * foreign key field when the parent side is a collection that names one, and otherwise the
     * parent's primary key alias.
     */
    public String getFkFieldName() {
        String fkFieldName = null;
        if (this.joinProperty.getParentJoinPropertyType() instanceof ICollectionProperty) {
            fkFieldName = ((ICollectionProperty) this.joinProperty.getParentJoinPropertyType())
                    .getFkFieldName();
        }
        if (fkFieldName == null) {
            fkFieldName = this.parentItem.entityType.getPrimaryKey().getAlias();
        }
        return fkFieldName;
    }

    @Override
    public String toString() {
        return this.fullObjectName;
    }
}
