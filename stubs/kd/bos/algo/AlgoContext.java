/* Stand-in for the host platform's in-memory data set engine (kd.bos.algo): the scope of one piece of
 * engine work. The in-memory engine holds nothing per scope, so closing it does nothing. */
package kd.bos.algo;

public interface AlgoContext extends AutoCloseable {

	@Override
	void close();
}
