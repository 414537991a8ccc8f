/* Stand-in for the host platform's temporary-table cleaner (kd.bos.db.pktemptable.manager.impl):
 * empties and drops a list of temporary tables, at once or when a transaction ends. */
package kd.bos.db.pktemptable.manager.impl;

import java.util.List;

import kd.bos.db.tx.CommitListener;
import kd.bos.xdb.temptable.facade.TemptableFacade;

/**
 * Cleans up temporary tables. As a transaction listener it drops them when the transaction ends,
 * whether it commits or rolls back.
 */
public class TemptableCleaner implements CommitListener {

    private final List<TemptableFacade> tables;

    public TemptableCleaner(List<TemptableFacade> tables) {
        this.tables = tables;
    }

    /**
     * Deletes the rows of every table at once.
     */
    public void cleanData() {
        for (TemptableFacade table : tables) {
            table.deleteData();
        }
    }

    /**
     * Drops every table.
     */
    public void clean() {
        for (TemptableFacade table : tables) {
            table.close();
        }
    }

    @Override
    public void onCommitted() {
        // The tables are dropped in onEnded, after a commit and after a rollback alike.
    }

    @Override
    public void onEnded(boolean rollbacked) {
        clean();
    }
}
