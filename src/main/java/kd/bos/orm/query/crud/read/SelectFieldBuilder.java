/*
 * Builds a comma-separated select list for reading a whole entity by walking its metadata type
 * depth-first. buildSelectFields resolves the type through the shared type cache and passes one
 * growing list to collect, which recurses into entry collections with a dotted prefix. The list is
 * checked before every add, so a name is never repeated, and the first place it appears fixes its
 * order.
 */
package kd.bos.orm.query.crud.read;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;

/**
 * The select list of "whole object" queries: every stored property of an entity, and optionally
 * those of its entries.
 */
public class SelectFieldBuilder {

    private final String entityName;

    private final Map<String, IDataEntityType> entityTypeCache;

    public SelectFieldBuilder(String entityName, Map<String, IDataEntityType> entityTypeCache) {
        this.entityName = entityName;
        this.entityTypeCache = entityTypeCache;
    }

    /**
     * The stored properties of the entity in their order: simple properties and references by
     * their name (a reference gives its foreign-key value), multi-language texts at the place of
     * the locale collection by the names of its rows' properties (as "*" does). Properties without column are left out, and so is a name
     * ending in "_id" when the same type has that name without the suffix. With entries, the
     * properties of entries, sub-entries and multi-select base data follow their collection's
     * place as {@code entry.field} ({@code entry.subentry.field}, ...), their primary keys
     * included.
     *
     * @param withEntries whether the fields of entries and sub-entries are included
     * @return comma-separated field names
     */
    public String buildSelectFields(boolean withEntries) {
        IDataEntityType dt = ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache);
        List<String> fields = new ArrayList<>();
        collect("", dt, withEntries, fields);
        return String.join(",", fields);
    }

    /**
     * prefix is empty at the top and grows by one collection name and a dot per level, e.g.
     * "entry.subentry." for a sub-entry.
     */
    private static void collect(String prefix, IDataEntityType type, boolean withEntries, List<String> fields) {
        DataEntityPropertyCollection ps = type.getProperties();
        for (IDataEntityProperty dp : ps) {
            if (dp instanceof DynamicLocaleProperty) {
                // the multi-language texts, under the names of the locale rows' properties
                for (IDataEntityProperty p : ((DynamicLocaleProperty) dp).getDynamicCollectionItemPropertyType()
                        .getProperties()) {
                    // The locale rows' pkid and localeid properties are skipped in any letter
                    // case. Text names take the current prefix, so a text called name under entry
                    // becomes entry.name.
                    String name = p.getName().toLowerCase(Locale.ENGLISH);
                    if (!name.equals("pkid") && !name.equals("localeid") && !ORMUtil.isDbIgnore(p)
                            && !fields.contains(prefix + p.getName())) {
                        fields.add(prefix + p.getName());
                    }
                }
                continue;
            }
            if (dp instanceof ICollectionProperty) {
                // A collection marked to be ignored adds nothing, and neither does any collection
                // when withEntries is false. Item types other than entries and multi-select base
                // data are skipped too.
                if (!withEntries || dp.isDbIgnore()) {
                    continue;
                }
                IDataEntityType itemType = ((ICollectionProperty) dp).getItemType();
                if (itemType != null && isOneToMany(itemType)) {
                    // withEntries is passed as true, since reaching this line means it already
                    // was.
                    collect(prefix + dp.getName() + '.', itemType, true, fields);
                }
                continue;
            }
            if (ORMUtil.isDbIgnore(dp)) {
                continue;
            }
            String name = dp.getName();
            String lower = name.toLowerCase(Locale.ENGLISH);
            // A name ending in _id, in any case, is dropped when the same collection holds the
            // name without it, e.g. org_id is left out when org exists. The lookup uses the name
            // as written, so the case must match.
            if (lower.endsWith("_id") && ps.containsKey(name.substring(0, name.length() - 3))) {
                continue;
            }
            String field = prefix + name;
            if (!fields.contains(field)) {
                fields.add(field);
            }
        }
    }

    /**
     * Entries, sub-entries and multi-select base data are the collections a query can read.
     */
    private static boolean isOneToMany(IDataEntityType itemType) {
        // A runtime exception from either type check counts as not readable, so the collection is
        // skipped instead of failing the whole select list.
        try {
            return ORMConfiguration.isEntryEntityType(itemType) || ORMConfiguration.isMulBasedata(itemType);
        } catch (RuntimeException e) {
            return false;
        }
    }
}
