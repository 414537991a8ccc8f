/* Stand-in for the host platform's in-memory data set engine (kd.bos.algo): the rows of a data set
 * indexed by one column, for a hash join (implemented by kd.bos.algo.dataset.hashjoin.SmartHashTable). */
package kd.bos.algo;

public interface HashTable {
}
