/* Stand-in for the host platform's in-memory data set engine (kd.bos.algo.util.bitset): a set of long
 * ids. Ids are 64-bit values of any size, so it is a hash set rather than a bit array. */
package kd.bos.algo.util.bitset;

import java.util.HashSet;
import java.util.Set;

public class LongBitSet {

	private final Set<Long> values = new HashSet<>();

	LongBitSet() {
	}

	public void set(long value) {
		values.add(value);
	}

	public boolean get(long value) {
		return values.contains(value);
	}
}
