package kd.bos.orm.query.hugein;

/**
 * Handle on the resources a big IN rewrite created (temp tables, table variables).
 */
public interface AutoRelease extends AutoCloseable {

    /**
     * The SQL has run: release what was only needed to execute it.
     */
    default void onQueried() {
    }

    /**
     * Release everything; called when the result is closed.
     */
    @Override
    void close();
}
