/* Stand-in for the host platform's entity metadata (kd.bos.dataentity.metadata): the property interface. */
package kd.bos.dataentity.metadata;

/**
 * One property of an entity type. The alias is the column name; a property without alias is not
 * stored.
 */
public interface IDataEntityProperty {

    String getName();

    /** The column name, or null/empty when the property is not stored. */
    String getAlias();

    /** The type the property belongs to. */
    IDataEntityType getParent();

    /** The Java type of the value. */
    Class<?> getPropertyType();

    /** The split-table suffix: the property lives in table "&lt;alias&gt;_&lt;group&gt;"; null or empty for none. */
    String getTableGroup();

    /** Reads this property's value out of a data entity. */
    Object getValueFast(Object dataEntity);

    /** Writes this property's value into a data entity. */
    void setValueFast(Object dataEntity, Object value);

    /** Whether the property is not stored. */
    boolean isDbIgnore();

    /** Whether the value may be null. */
    boolean isEnableNull();
}
