/* Stand-in for the host platform's transaction handle (kd.bos.db.tx.TXHandle): ends the scope TX opened
 * for it. */
package kd.bos.db.tx;

/**
 * The handle of a transaction scope, returned by {@link TX#required(String)},
 * {@link TX#requiresNew(String)} and {@link TX#notSupported(String)}. Closing the handle that opened a
 * transaction commits it, unless {@link #markRollback()} was called on any handle of that
 * transaction, and then runs its commit listeners. A handle that only joined a running transaction
 * ends nothing.
 */
public final class TXHandle implements AutoCloseable {

    private final TX.Scope scope;
    private final boolean owner;
    private boolean closed;

    TXHandle(TX.Scope scope, boolean owner) {
        this.scope = scope;
        this.owner = owner;
    }

    /**
     * Makes the transaction roll back when it ends.
     */
    public void markRollback() {
        scope.rollbackOnly = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (owner) {
            TX.end(scope);
        }
    }
}
