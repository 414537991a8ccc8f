/* Stand-in for the host platform's privacy metadata (kd.bos.dataentity.privacy): the privacy companion property. */
package kd.bos.dataentity.privacy;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * The "&lt;name&gt;_pr" companion of a privacy field; it supplies how the field is shown.
 */
public interface IPrivacyProperty extends IDataEntityProperty {
}
