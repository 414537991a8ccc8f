/*
 * Defines the hint type that filters carry and the ready-made like and full-text like hints. The
 * constants are built once when the class loads, so every filter using STARTWITH or CONTAINS
 * shares the same instance.
 */
package kd.bos.orm.query;

import java.io.Serializable;

/**
 * Marker carried by a QFilter that tells how its value is to be matched. The subclasses hold the
 * wildcard and escape flags of like, not like and full-text like conditions.
 */
public class QFilterHint implements Serializable {

	private static final long serialVersionUID = -2310775271926186433L;

	/**
	 * like 'value%'
	 */
	public static final LikeHint STARTWITH = new LikeHint(false, true, true);

	/**
	 * like '%value%'
	 */
	public static final LikeHint CONTAINS = new LikeHint(true, true, true);

	/**
	 * full-text like, starting with the value
	 */
	public static final FTLikeHint FTLIKE_STARTWITH = new FTLikeHint(false, true);

	/**
	 * full-text like, containing the value
	 */
	public static final FTLikeHint FTLIKE_CONTAINS = new FTLikeHint(true, true);

	/**
	 * Protected, so instances are made only by subclasses or within this package; callers use the
	 * public constants above.
	 */
	protected QFilterHint() {
	}
}
