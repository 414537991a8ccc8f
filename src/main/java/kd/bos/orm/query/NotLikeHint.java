/*
 * An immutable hint holding three flags for a not like condition: a wildcard on the left, a
 * wildcard on the right, and escaping. reverse hands the same three flags to a LikeHint.
 */
package kd.bos.orm.query;

/**
 * Hint of a not like condition, with the same flags as {@link LikeHint}.
 */
public class NotLikeHint extends QFilterHint {

	private static final long serialVersionUID = -1867202593604128870L;

	private final boolean appendLeftPercent;
	private final boolean appendRightPercent;
	private final boolean escape;

	/**
	 * The flags are fixed here and never change afterwards.
	 */
	public NotLikeHint(boolean appendLeftPercent, boolean appendRightPercent, boolean escape) {
		this.appendLeftPercent = appendLeftPercent;
		this.appendRightPercent = appendRightPercent;
		this.escape = escape;
	}

	public boolean isAppendLeftPercent() {
		return appendLeftPercent;
	}

	public boolean isAppendRightPercent() {
		return appendRightPercent;
	}

	public boolean isEscape() {
		return escape;
	}

	/**
	 * The like hint with the same flags, used when a "not like" condition is rewritten to "like".
	 */
	public LikeHint reverse() {
		// Builds a new LikeHint on every call and leaves this hint unchanged, so both can be used
		// on different filters.
		return new LikeHint(appendLeftPercent, appendRightPercent, escape);
	}
}
