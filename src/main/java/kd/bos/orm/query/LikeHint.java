/*
 * Holds three flags for a like condition, all fixed at construction: left wildcard, right wildcard
 * and escaping of the value. Unlike FTLikeHint it defines no toString, so printing it uses
 * whatever its superclass provides.
 */
package kd.bos.orm.query;

/**
 * Hint of a like condition: which '%' wildcards are added to the value, and whether the special
 * characters of the value are escaped first.
 */
public class LikeHint extends QFilterHint {

	private static final long serialVersionUID = 4126502811457021977L;

	private final boolean appendLeftPercent;
	private final boolean appendRightPercent;
	/**
	 * When true, the special characters of the value are escaped before any wildcard is added.
	 */
	private final boolean escape;

	public LikeHint(boolean appendLeftPercent, boolean appendRightPercent, boolean escape) {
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
}
