/*
 * Unchecked exception for an entity name with no metadata; EntityItemLazyLoader.load catches it
 * and returns null instead.
 */
package kd.bos.orm.query;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class EntityNotExistsException extends RuntimeException {

	private static final long serialVersionUID = -7405198767540716379L;

	public EntityNotExistsException(String msg, Exception e) {
		super(msg,e);
	}

	public EntityNotExistsException(String msg) {
		super(msg);
	}
}
