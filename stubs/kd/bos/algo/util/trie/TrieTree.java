/* Stand-in for the host platform's in-memory data set engine (kd.bos.algo.util.trie): a set of string
 * ids with exact-match lookup, held in a hash set. */
package kd.bos.algo.util.trie;

import java.util.HashSet;
import java.util.Set;

public class TrieTree {

	private final Set<String> values = new HashSet<>();

	public TrieTree() {
	}

	public void insert(String value) {
		values.add(value);
	}

	/**
	 * True when exactly this string was inserted.
	 */
	public boolean search(String value) {
		return values.contains(value);
	}
}
