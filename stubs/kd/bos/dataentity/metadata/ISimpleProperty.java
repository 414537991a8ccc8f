/* Stand-in for the host platform's entity metadata (kd.bos.dataentity.metadata): a scalar property. */
package kd.bos.dataentity.metadata;

/**
 * A scalar column.
 */
public interface ISimpleProperty extends IDataEntityProperty {

    /** The privacy type; 0 for none. A non-zero type makes a query read the "&lt;column&gt;_pr" column. */
    int getPrivacyType();

    /** Whether the column is stored encrypted (in "&lt;column&gt;_enp"). */
    boolean isEncrypt();

    boolean isPrimaryKey();
}
