/*
 * A singleton marker value; readResolve swaps each deserialised copy for the shared instance, so
 * both identity checks and instanceof hold after transport.
 */
package kd.bos.orm.query;

import java.io.Serializable;

/**
 * Filter value meaning "empty": NULL, '' or ' '. There is one instance, kept across
 * serialisation.
 */
public final class QEmptyValue implements Serializable {

	private static final long serialVersionUID = 1813452906338731720L;

	public static final QEmptyValue value = new QEmptyValue();

	private QEmptyValue() {
	}

	private Object readResolve() {
		return value;
	}

	@Override
	public String toString() {
		return "''";
	}
}
