/*
 * Carries only a message. Being unchecked, it passes through the resolution methods without any
 * throws clause, and callers decide where to catch it.
 */
package kd.bos.orm.query;

/**
 * Unchecked; thrown when a property path cannot be resolved on an entity item. Query building
 * catches it to retry a path on the whole-query context.
 */
public class NoSuchPropertyException extends RuntimeException {

	private static final long serialVersionUID = 5236816431725862394L;

	public NoSuchPropertyException(String msg) {
		super(msg);
	}
}
