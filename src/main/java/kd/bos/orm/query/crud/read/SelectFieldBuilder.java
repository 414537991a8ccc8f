package kd.bos.orm.query.crud.read;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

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
     * @param withEntries whether the fields of entries and sub-entries are included
     * @return comma-separated field names
     */
    public String buildSelectFields(boolean withEntries) {
        throw new UnsupportedOperationException("pending: SelectFieldBuilder.buildSelectFields");
    }
}
