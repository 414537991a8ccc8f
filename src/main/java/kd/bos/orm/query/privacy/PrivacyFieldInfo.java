package kd.bos.orm.query.privacy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * One selected privacy column of a query result.
 */
public class PrivacyFieldInfo {

    private final String alias;

    private final int index;

    private final ISimpleProperty property;

    private final String tableName;

    private final IDataEntityProperty privacyProperty;

    /**
     * @param alias the column's alias in the result
     * @param index the column's position in the result
     * @param property the privacy property
     * @param tableName the table holding the column
     * @param privacyProperty the companion {@code <name>_pr} property, or null
     */
    public PrivacyFieldInfo(String alias, int index, ISimpleProperty property, String tableName,
            IDataEntityProperty privacyProperty) {
        this.alias = alias;
        this.index = index;
        this.property = property;
        this.tableName = tableName;
        this.privacyProperty = privacyProperty;
    }

    public String getAlias() {
        return alias;
    }

    public int getIndex() {
        return index;
    }

    public ISimpleProperty getProperty() {
        return property;
    }

    public String getPropertyName() {
        return property.getName();
    }

    /**
     * The stored column (the property's alias).
     */
    public String getColumnName() {
        return property.getAlias();
    }

    public String getTableName() {
        return tableName;
    }

    public int getPrivacyType() {
        return property.getPrivacyType();
    }

    public IDataEntityProperty getPrivacyProperty() {
        return privacyProperty;
    }
}
