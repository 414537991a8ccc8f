/* Stand-in for the host platform's in-memory data set engine (kd.bos.algo.util.bitset): creates id
 * sets. */
package kd.bos.algo.util.bitset;

public class BitSetFactory {

	private BitSetFactory() {
	}

	public static LongBitSet createLong() {
		return new LongBitSet();
	}
}
