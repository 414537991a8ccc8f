/*
 * Describes how a sub entity item joins its parent: the property on the parent side and the
 * property on the joined side. The second constructor derives both from a single property
 * according to its kind. A join property supplies both ends, while multi-language, plain and
 * multi-basedata entries join on the parent's primary key, and references join on the referenced
 * type's key. The joined side is then raised out of nested entry types to the key of the nearest
 * owner that is not an entry.
 */
package kd.bos.orm.query;

import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IJoinProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.impl.ORMConfiguration;

public class EntityItemJoinProperty {

    // parent table join
    private EntityItem parentEntityItem;
    /**
     * The property the join was built from, before an IJoinProperty is resolved to its foreign
     * key.
     */
    private IDataEntityProperty parentOriginProperty;
    private IDataEntityProperty parentJoinProperty; // parent enrty: ICollectionProperty, parent single:
                                                    // IJoinPeoperty(entry) or IComplexProperty
    // physical table join
    private IDataEntityProperty subJoinProperty; // may is not ICollectionProperty
    /**
     * True only when built from an IJoinProperty.
     */
    private boolean iJoinProperty = false;

    /**
     * Takes both ends as given, records the parent side as the origin too, and does no entry
     * climbing.
     */
    EntityItemJoinProperty(EntityItem parentEntityItem, IDataEntityProperty parentJoinProperty,
                           IDataEntityProperty subJoinProperty) {
        this.parentEntityItem = parentEntityItem;
        this.parentOriginProperty = parentJoinProperty;
        this.parentJoinProperty = parentJoinProperty;
        this.subJoinProperty = subJoinProperty;
    }

    EntityItemJoinProperty(EntityItem parentEntityItem, IDataEntityProperty property,
                           Map<String, IDataEntityType> entityTypeCache) {
        this.parentEntityItem = parentEntityItem;
        this.parentOriginProperty = property;
        // An IJoinProperty names both ends itself: its foreign key on the parent side and its join
        // property on the joined side.
        if (property instanceof IJoinProperty) {
            this.parentJoinProperty = ((IJoinProperty) property).getFKProperty();
            this.subJoinProperty = ((IJoinProperty) property).getJoinProperty();
            this.iJoinProperty = true;
        } else {
            this.parentJoinProperty = property;

            if (property instanceof DynamicLocaleProperty) {
                // locale-locale join, special //
                this.subJoinProperty = parentEntityItem.entityType.getPrimaryKey();
                // locale-locale join, special //
            } else if (property instanceof ICollectionProperty) {
                // MulBdEntryProperty-MulBasedata join //
                if (ORMConfiguration.isMulBasedataProp(property)) {
                    // A multi-basedata entry joins on a multi-select property aliased to the
                    // parent's primary key, typed Long when that key is Long and String otherwise.
                    String name = parentEntityItem.entityType.getPrimaryKey().getAlias();
                    DynamicSimpleProperty type;
                    if ("java.lang.Long".equalsIgnoreCase(
                            parentEntityItem.entityType.getPrimaryKey().getPropertyType().getName())) {
                        type = new MultiSelectProperty(name, Long.class, null, parentEntityItem.entityType);
                    } else {
                        type = new MultiSelectProperty(name, String.class, null, parentEntityItem.entityType);
                    }
                    type.setAlias(name);
                    this.subJoinProperty = type;
                } else {
                    // collection-collection join //
                    this.subJoinProperty = parentEntityItem.entityType.getPrimaryKey();
                    if (this.subJoinProperty == null) {
                        throw new IllegalArgumentException(parentEntityItem.entityType.getName() + "'s primaryKey is null");
                    }
                    // collection-collection join //
                }

            } else if (property instanceof IComplexProperty) {
                // complex-basedata join //
                IComplexProperty cp = (IComplexProperty) property;
                String name = cp.getClass().getName();
                IDataEntityType type = null;
                // For ItemClassProp, the type is looked up first in the cache under
                // "parentObjectName.propertyName"; otherwise the complex type is used, or, when
                // that is null, the base data type ORMConfiguration resolves.
                if ("kd.bos.entity.property.ItemClassProp".equals(name)) {
                    type = entityTypeCache.get(parentEntityItem.getFullObjectName() + "." + cp.getName());
                }
                if (type == null) {
                    type = cp.getComplexType();
                    if (cp.getComplexType() == null) {
                        type = ORMConfiguration.innerGetBaseDataEntityType(cp, entityTypeCache);
                    }
                }
                this.subJoinProperty = type.getPrimaryKey();
                if (this.subJoinProperty == null) {
                    throw new IllegalArgumentException(type.getName() + "'s primaryKey is null");
                }
                // complex-basedata join //
            } else {
                // Any other kind of property cannot be joined.
                throw new IllegalArgumentException(
                        BosRes.get("bos-ormengine", "EntityItemJoinProperty_0", "Not support join property：%1$s。", new Object[] {property }));
            }
        }

        // A key owned by an entry type is replaced with the primary key of that entry's parent,
        // repeating until the owner is not an entry; an entry without a parent throws.
        while (ORMConfiguration.isEntryEntityType(subJoinProperty.getParent())) {
            IDataEntityType parent = subJoinProperty.getParent().getParent();
            if (parent == null) {
                throw new IllegalArgumentException(subJoinProperty.getParent().getName() + "'s primaryKey is null");
            }
            this.subJoinProperty = parent.getPrimaryKey();
        }
    }

    @Override
    public String toString() {
        return this.parentJoinProperty.getName() + ":" + this.subJoinProperty.getName();
    }

    /**
     * Re-points only the parent side to another item; the origin and both join properties stay as
     * they are.
     */
    void replaceFullPropertiesEntityItem(EntityItem entityItem) {
        this.parentEntityItem = entityItem;
    }

    public EntityItem getParentEntityItem() {
        return parentEntityItem;
    }

    public IDataEntityProperty getSubJoinPropertyType() {
        return subJoinProperty;
    }

    public IDataEntityProperty getParentJoinPropertyType() {
        return parentJoinProperty;
    }

    public IDataEntityProperty getParentOriginProperty() {
        return parentOriginProperty;
    }

    public boolean isIJoinProperty() {
        return iJoinProperty;
    }
}
