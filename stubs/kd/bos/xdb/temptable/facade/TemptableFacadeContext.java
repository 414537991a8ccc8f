/* Stand-in for the host platform's temporary-table scope (kd.bos.xdb.temptable.facade.TemptableFacadeContext):
 * records the temporary tables created while it is open. */
package kd.bos.xdb.temptable.facade;

import java.util.ArrayList;
import java.util.List;

/**
 * A scope opened by {@link TemptableFacadeContexts#create(String)}. It records the tables that
 * {@link TemptableFacade#create} makes while it is the innermost open scope. Closing it only ends the
 * scope: the tables stay until their holders close them.
 */
public final class TemptableFacadeContext implements AutoCloseable {

    private final List<TemptableFacade> tableList = new ArrayList<>();

    /**
     * @return the tables recorded so far (the live list)
     */
    public List<TemptableFacade> getTableList() {
        return tableList;
    }

    void add(TemptableFacade table) {
        tableList.add(table);
    }

    @Override
    public void close() {
        TemptableFacadeContexts.closed(this);
    }
}
