/* Stand-in for the host platform's temporary-table scope factory (kd.bos.xdb.temptable.facade): opens
 * thread-bound scopes that collect the temporary tables created while they are open. */
package kd.bos.xdb.temptable.facade;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Opens collecting scopes for temporary tables. Scopes nest; a table is recorded in the innermost
 * open scope of the thread that creates it.
 */
public final class TemptableFacadeContexts {

    private static final ThreadLocal<Deque<TemptableFacadeContext>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private TemptableFacadeContexts() {
    }

    /**
     * Opens a scope on the current thread; close it to end it.
     */
    public static TemptableFacadeContext create(String name) {
        TemptableFacadeContext context = new TemptableFacadeContext();
        OPEN.get().push(context);
        return context;
    }

    /**
     * @return the innermost open scope of the current thread, or null
     */
    public static TemptableFacadeContext current() {
        return OPEN.get().peek();
    }

    static void closed(TemptableFacadeContext context) {
        OPEN.get().remove(context);
    }
}
