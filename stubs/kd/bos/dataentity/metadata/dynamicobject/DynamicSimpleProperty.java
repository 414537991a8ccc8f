/* Stand-in for the host platform's entity metadata (kd.bos.dataentity.metadata.dynamicobject): a scalar property. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.sql.Types;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * A scalar property: a value of its property type, stored in the column named by its alias.
 * New objects start with the default value.
 */
public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {

    private final Object defaultValue;

    private boolean primaryKey;

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType);
        this.defaultValue = defaultValue;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    @Override
    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    /** No property here is a privacy field. */
    @Override
    public int getPrivacyType() {
        return 0;
    }

    /** No property here is stored encrypted. */
    @Override
    public boolean isEncrypt() {
        return false;
    }

    /**
     * The column type (a {@link java.sql.Types} code) for the property type. The ORM finds it by name.
     */
    public int getDbType() {
        Class<?> t = getPropertyType();
        if (t == Long.class || t == long.class) {
            return Types.BIGINT;
        } else if (t == Integer.class || t == int.class) {
            return Types.INTEGER;
        } else if (t == Short.class || t == short.class) {
            return Types.SMALLINT;
        } else if (t == Byte.class || t == byte.class) {
            return Types.TINYINT;
        } else if (t == Boolean.class || t == boolean.class) {
            return Types.BOOLEAN;
        } else if (t == BigDecimal.class) {
            return Types.DECIMAL;
        } else if (t == Double.class || t == double.class) {
            return Types.DOUBLE;
        } else if (t == Float.class || t == float.class) {
            return Types.REAL;
        } else if (t == String.class || t == ILocaleString.class) {
            return Types.VARCHAR;
        } else if (t == Character.class || t == char.class) {
            return Types.CHAR;
        } else if (t == java.sql.Date.class) {
            return Types.DATE;
        } else if (t == java.sql.Time.class) {
            return Types.TIME;
        } else if (t != null && java.util.Date.class.isAssignableFrom(t)) {
            return Types.TIMESTAMP;
        } else if (t == byte[].class) {
            return Types.VARBINARY;
        }
        return Types.OTHER;
    }
}
