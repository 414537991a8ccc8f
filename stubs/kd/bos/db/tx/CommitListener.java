/* Stand-in for the host platform's transaction listener (kd.bos.db.tx.CommitListener): told by TX when
 * the transaction it was added to has ended. */
package kd.bos.db.tx;

/**
 * Listens for the end of a transaction. After a commit, {@link #onCommitted()} is called and then
 * {@code onEnded(false)}; after a rollback only {@code onEnded(true)}.
 */
public interface CommitListener {

    void onCommitted();

    default void onEnded(boolean rollbacked) {
    }
}
