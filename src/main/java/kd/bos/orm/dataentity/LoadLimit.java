package kd.bos.orm.dataentity;

import java.util.Optional;

import kd.sdk.annotation.SdkPublic;

/**
 * 加载限制<br>
 * 1. 设置当次加载操作的限制。<br>
 * 2. 该限制优先级高于系统的配置限制，作为最高限制生效。<br>
 * 
 *
 */
@SdkPublic
public class LoadLimit {

    /**
     * 设置加载单据数、分录行限制
     * @param maxBills 单据数，小于等于0 表示禁用限制
     * @param maxRows 限制当前线程的加载分录行数
     * @param maxCells 限制一次加载动作单元格数，单元格数等于单据体行数乘以字段数。小于等于0 不起作用，使用默认机制。
     * @return 限流context
     */
    public static LoadLimitContext limit(Integer maxBills, Integer maxRows, Integer maxCells) {
        // The limits are pushed onto this thread's stacks immediately. The returned context must
        // be closed on the same thread, for example with try-with-resources, or the limits stay in
        // force for later loads on that thread. A nested call hides the outer limits until it is
        // closed.
        return new LoadLimitContext(maxBills, maxRows, maxCells);
    }

    /**
     * 获取加载单据数限制
     */
    public static Optional<Integer> getMaxBill() {
        return LoadLimitContext.getMaxBill();
    }

    /**
     * 获取加载分录行数限制
     */
    public static Optional<Integer> getMaxRow() {
        return LoadLimitContext.getMaxRow();
    }

    /**
     * 获取加载分录单元格数限制
     */
    public static Optional<Integer> getMaxCell() {
        return LoadLimitContext.getMaxCell();
    }

    /**
     * Drops every level for the current thread, including contexts that are still open.
     */
    public static void clearAll() {
        LoadLimitContext.clearAll();
    }
}
