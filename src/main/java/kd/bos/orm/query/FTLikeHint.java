/*
 * Carries two flags that say whether a full-text like value gets a '%' on the left and on the
 * right. Both are fixed at construction, and toString shows them, for example
 * FTLikeHint(true,true) for a contains match.
 */
package kd.bos.orm.query;

/**
 * Hint of a full-text like condition: starts with (right wildcard) or contains (both wildcards).
 */
public class FTLikeHint extends QFilterHint {

	private static final long serialVersionUID = 7730451032905236247L;

	private final boolean appendLeftPercent;
	private final boolean appendRightPercent;

	public FTLikeHint(boolean appendLeftPercent, boolean appendRightPercent) {
		this.appendLeftPercent = appendLeftPercent;
		this.appendRightPercent = appendRightPercent;
	}

	public boolean isAppendLeftPercent() {
		return appendLeftPercent;
	}

	public boolean isAppendRightPercent() {
		return appendRightPercent;
	}

	@Override
	public String toString() {
		return "FTLikeHint(" + appendLeftPercent + ',' + appendRightPercent + ')';
	}
}
