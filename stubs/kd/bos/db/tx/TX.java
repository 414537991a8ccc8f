/* Stand-in for the host platform's transaction manager (kd.bos.db.tx.TX): thread-bound transaction
 * scopes, each with its own JDBC connection (autocommit off) to the one PostgreSQL database. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.postgresql.core.BaseConnection;
import org.postgresql.core.TransactionState;

import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Thread-bound transactions.
 * <p>
 * Each thread keeps a stack of scopes. {@link #required(String)} joins the transaction on top of
 * the stack or starts one; {@link #requiresNew(String)} always starts one; {@link #notSupported(String)}
 * runs its scope outside any transaction. A transaction takes its connection on the first statement
 * (all routes lead to one database, so one connection serves every route). Closing the handle that
 * opened it commits, or rolls back when a handle was marked or a statement failed, then tells the
 * listeners: {@code onCommitted()} and {@code onEnded(false)} after a commit, {@code onEnded(true)}
 * after a rollback.
 */
public final class TX {

    private static final Log log = LogFactory.getLog(TX.class);

    private static final ThreadLocal<Deque<Scope>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    /**
     * One scope on a thread's stack.
     */
    static final class Scope {
        final String name;
        /** false for a notSupported scope. */
        final boolean transactional;
        Connection connection;
        DelegateConnection delegate;
        boolean rollbackOnly;
        final List<CommitListener> listeners = new ArrayList<>();

        Scope(String name, boolean transactional) {
            this.name = name;
            this.transactional = transactional;
        }
    }

    /**
     * Joins the running transaction, or starts one when there is none.
     */
    public static TXHandle required(String name) {
        Scope top = SCOPES.get().peek();
        if (top != null && top.transactional) {
            return new TXHandle(top, false);
        }
        return begin(name, true);
    }

    /**
     * Starts a transaction of its own; a running one is suspended until it ends.
     */
    public static TXHandle requiresNew(String name) {
        return begin(name, true);
    }

    /**
     * Runs the scope outside any transaction; a running one is suspended until it ends.
     */
    public static TXHandle notSupported(String name) {
        return begin(name, false);
    }

    private static TXHandle begin(String name, boolean transactional) {
        Scope scope = new Scope(name, transactional);
        SCOPES.get().push(scope);
        return new TXHandle(scope, true);
    }

    /**
     * @return whether the current thread is in a transaction
     */
    public static boolean inTX() {
        Scope top = SCOPES.get().peek();
        return top != null && top.transactional;
    }

    /**
     * Adds a listener to the running transaction. Outside a transaction the listener is told at once
     * ({@code onCommitted()}, then {@code onEnded(false)}).
     */
    public static void addCommitListener(CommitListener listener) {
        Scope top = SCOPES.get().peek();
        if (top != null && top.transactional) {
            top.listeners.add(listener);
        } else {
            listener.onCommitted();
            listener.onEnded(false);
        }
    }

    /**
     * @return the connection of the running transaction (every route shares it); the transaction
     *         owns it, so closing it does nothing
     * @throws IllegalStateException outside a transaction
     */
    public static Connection __getConnectionSkipWriteArchiveCheck(String routeKey, boolean b) {
        Scope top = SCOPES.get().peek();
        if (top == null || !top.transactional) {
            throw new IllegalStateException("No transaction on this thread for route " + routeKey);
        }
        if (top.delegate == null) {
            try {
                Connection con = DataSourceFactory.getConnection();
                try {
                    con.setAutoCommit(false);
                } catch (SQLException e) {
                    DataSourceFactory.releaseConnection(con);
                    throw e;
                }
                top.connection = con;
                top.delegate = DelegateConnection.wrap(con);
            } catch (SQLException e) {
                throw new RuntimeException("Cannot open a connection for transaction " + top.name + ": "
                        + e.getMessage(), e);
            }
        }
        return top.delegate;
    }

    /**
     * Ends a scope opened by a handle: commits or rolls back its transaction and tells the
     * listeners.
     */
    static void end(Scope scope) {
        Deque<Scope> scopes = SCOPES.get();
        if (!scopes.remove(scope)) {
            return;
        }
        if (!scope.transactional) {
            return;
        }
        boolean rollbacked = scope.rollbackOnly;
        RuntimeException failure = null;
        Connection con = scope.connection;
        if (con != null) {
            try {
                // A statement that failed has aborted the transaction; PostgreSQL would turn the
                // commit into a rollback.
                if (!rollbacked && con.isWrapperFor(BaseConnection.class)
                        && con.unwrap(BaseConnection.class).getTransactionState() == TransactionState.FAILED) {
                    rollbacked = true;
                }
                if (rollbacked) {
                    con.rollback();
                } else {
                    con.commit();
                }
            } catch (SQLException e) {
                rollbacked = true;
                failure = new RuntimeException("Transaction " + scope.name + " failed to end: " + e.getMessage(), e);
            } finally {
                DataSourceFactory.releaseConnection(con);
                scope.connection = null;
                scope.delegate = null;
            }
        }
        for (CommitListener listener : scope.listeners) {
            try {
                if (!rollbacked) {
                    listener.onCommitted();
                }
                listener.onEnded(rollbacked);
            } catch (RuntimeException e) {
                log.error("Commit listener of transaction " + scope.name + " failed", e);
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
}
