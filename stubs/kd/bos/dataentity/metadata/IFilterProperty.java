/* Stand-in for the host platform's entity metadata (kd.bos.dataentity.metadata): a property carrying a fixed filter. */
package kd.bos.dataentity.metadata;

/**
 * A property carrying a fixed OQL filter that every query on its entity includes.
 */
public interface IFilterProperty extends IDataEntityProperty {

    /** The filter text with "?" placeholders. */
    String getOQLFilterExp();

    /** The values of the placeholders. */
    Object[] getOQLFilterValue();
}
