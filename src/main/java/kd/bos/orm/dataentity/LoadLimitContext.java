/*
 * Keeps per-thread stacks of load limits for bills, rows and cells. Each new context, created
 * through LoadLimit.limit, pushes one value onto every stack, and close pops one from each. Nested
 * contexts therefore override outer ones and restore them when closed, so contexts should be
 * closed in reverse order of creation, as try-with-resources does. The getters read the top of
 * each stack.
 */
package kd.bos.orm.dataentity;

import java.util.Optional;
import java.util.Stack;

import kd.sdk.annotation.SdkPublic;

/**
 * 加载上下文限制<br>
 */
@SdkPublic
public class LoadLimitContext implements AutoCloseable {

    private static final ThreadLocal<Stack<Integer>> MAX_BILLS_STACK = ThreadLocal.withInitial(Stack::new);
    private static final ThreadLocal<Stack<Integer>> MAX_ROWS_STACK = ThreadLocal.withInitial(Stack::new);
    private static final ThreadLocal<Stack<Integer>> MAX_CELLS_STACK = ThreadLocal.withInitial(Stack::new);

    LoadLimitContext(Integer currentBillValue, Integer currentRowValue, Integer currentCellValue) {
        Stack<Integer> billStack = MAX_BILLS_STACK.get();
        billStack.push(currentBillValue);

        Stack<Integer> rowStack = MAX_ROWS_STACK.get();
        rowStack.push(currentRowValue);

        Stack<Integer> cellStack = MAX_CELLS_STACK.get();
        cellStack.push(currentCellValue);
    }

    @Override
    public void close() {
        closeStock(MAX_BILLS_STACK);
        closeStock(MAX_ROWS_STACK);
        closeStock(MAX_CELLS_STACK);
    }

    /**
     * Once a stack is empty, the ThreadLocal entry is removed so the thread keeps no leftover
     * stack. Closing with an already empty stack pops nothing.
     */
    private void closeStock(ThreadLocal<Stack<Integer>> threadLocal) {
        Stack<Integer> stack = threadLocal.get();
        if (!stack.isEmpty()) {
            stack.pop();
        }
        if (stack.isEmpty()) {
            threadLocal.remove();
        }
    }

    protected static Optional<Integer> getMaxBill() {
        Stack<Integer> stack = MAX_BILLS_STACK.get();
        if (stack.isEmpty()) {
            return Optional.empty();
        }
        // A null limit pushed by the caller reads as an empty Optional, the same as having no
        // context.
        return Optional.ofNullable(stack.peek());
    }

    protected static Optional<Integer> getMaxRow() {
        Stack<Integer> stack = MAX_ROWS_STACK.get();
        if (stack.isEmpty()) {
            return Optional.empty();
        }
        return Optional.ofNullable(stack.peek());
    }

    protected static Optional<Integer> getMaxCell() {
        Stack<Integer> stack = MAX_CELLS_STACK.get();
        if (stack.isEmpty()) {
            return Optional.empty();
        }
        return Optional.ofNullable(stack.peek());
    }

    /**
     * Drops every stack for the current thread, discarding the limits of contexts that are still
     * open.
     */
    protected static void clearAll() {
        MAX_BILLS_STACK.remove();
        MAX_ROWS_STACK.remove();
        MAX_CELLS_STACK.remove();
    }
}
