/* Stand-in for the host platform's thread-pool library (kd.bos.threads): a pool that runs submitted tasks. */
package kd.bos.threads;

/**
 * A pool of worker threads.
 */
public interface ThreadPool {

    /**
     * Runs the task on a pool thread; throws RejectedExecutionException when the pool refuses it.
     */
    void execute(Runnable task);
}
