/* Stand-in for the host platform's in-memory data set engine (kd.bos.algo): the kinds of DataSet.join. */
package kd.bos.algo;

public enum JoinType {
	/** Only left rows with a match. */
	INNER,
	/** Every left row; the right columns are null when nothing matches. */
	LEFT
}
