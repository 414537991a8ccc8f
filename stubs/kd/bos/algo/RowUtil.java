/* Stand-in for the host platform's in-memory data set engine (kd.bos.algo): row helpers. */
package kd.bos.algo;

import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.ArrayRow;

public class RowUtil {

	private RowUtil() {
	}

	/**
	 * A detached copy of the row (its values now, with the same RowMeta) that stays valid after the
	 * data set it came from moves on. A row that carries no RowMeta is returned as it is.
	 */
	public static Row persist(Row row) {
		if (row instanceof AbstractRow) {
			return new ArrayRow(((AbstractRow) row).getRowMeta(), row.values().clone());
		}
		return row;
	}
}
