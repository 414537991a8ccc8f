/*
 * Enforces caps on how many bills, entry rows and entry cells one load may read, and how many rows
 * and cells a save may write. Load limits combine per-form settings from
 * LoadRateLimiterConfiguration with thread-scoped values from LoadLimit, keeping the smaller
 * positive one. Save limits come from OperateOption variables and accumulate over successive entry
 * collections in a map owned by the caller. When a count exceeds its cap, trace tags are recorded
 * and the count is passed to CapacityLimiter.limit under a named scene.
 */
package kd.bos.orm.dataentity;

import java.util.Map;

import kd.bos.capacity.limiter.CapacityLimiter;
import kd.bos.capacity.limiter.CapacityScene;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.config.LoadRateLimiterConfiguration;

/**
 * 加载单据体行数限流服务<br>
 * 1. 从当前租户提供的加载单据体动态限流配置中，获取是否限流以及限制的上限。<br>
 *
 */
class LoadEntryRowLimiterService {
    /**
     * Save limits at or above this value are treated as no limit, and so are non-positive ones.
     */
    private static final int DEFAULT_MAX = 1000000000;

    /**
     * Only the thread's LoadLimit bill cap applies here. A missing, null or non-positive cap, or a
     * non-positive count, skips the check. Example: a cap of 50 with billCount 60 triggers the
     * bills scene.
     */
    static void checkLoadBillSize(String formId, int billCount) {
        if (billCount <= 0) {
            return;
        }
        if (!LoadLimit.getMaxBill().isPresent()) {
            return;
        }
        Integer ctxMaxBills = LoadLimit.getMaxBill().get();
        if (ctxMaxBills <= 0) {
            return;
        }
        int maxBills = ctxMaxBills;
        if (billCount > maxBills) {
            EntityTracer.addLocaleTag("ctxMaxBills", ctxMaxBills);
            EntityTracer.addLocaleTag("billCount", billCount);

            String sceneName = ResManager.loadKDString("加载单据数限流",
                "LoadEntryRowLimiterService_6", "bos-ormengine");
            // The cap and count are tagged and the tracer is notified before the capacity scene is
            // built with maxBills as its threshold.
            EntityTracer.throwException(sceneName);

            CapacityScene scene = new CapacityScene("bos.load.bills.limit", sceneName, maxBills, true, true, true);
            CapacityLimiter.limit(scene, billCount, "");
        }
    }

    /**
     * Merges configured and thread limits: a positive thread limit replaces a non-positive
     * configured one, and otherwise the smaller value wins. Example: configured rows 5000 with
     * LoadLimit rows 2000 gives 2000. Configured 0 with LoadLimit 2000 also gives 2000. A thread
     * value of 0 leaves 5000.
     */
    static void checkLoadEntrySize(String formId, int rowsCount, int cellsCount) {
        LoadRateLimiterConfiguration limiterConfiguration = new LoadRateLimiterConfiguration();
        int maxRows = limiterConfiguration.getLoadRowSLimit(formId);

        if (LoadLimit.getMaxRow().isPresent()) {
            Integer ctxMaxRows = LoadLimit.getMaxRow().get();

            EntityTracer.addLocaleTag("ctxMaxRows", ctxMaxRows);
            if (ctxMaxRows > 0) {
                if (maxRows <= 0) {
                    maxRows = ctxMaxRows;
                } else {
                    maxRows = Math.min(maxRows, ctxMaxRows);
                }
            }
        }

        int maxCells = limiterConfiguration.getLoadCellsLimit(formId);
        if (LoadLimit.getMaxCell().isPresent()) {
            Integer ctxMaxCells = LoadLimit.getMaxCell().get();

            EntityTracer.addLocaleTag("ctxMaxCells", ctxMaxCells);
            if (ctxMaxCells > 0) {
                if (maxCells <= 0) {
                    maxCells = ctxMaxCells;
                } else {
                    maxCells = Math.min(maxCells, ctxMaxCells);
                }
            }
        }

        checkLoadSize(maxRows, maxCells, rowsCount, cellsCount);
    }

    /**
     * Rows are checked first, and cells only when rows are within their cap. A non-positive
     * maxRows ends the check before cells are looked at, so a cell cap alone is not enforced here.
     */
    private static void checkLoadSize(int maxRows, int maxCells, int rowsCount, int cellsCount) {
        if (maxRows <= 0) {
            return;
        }
        if (rowsCount > maxRows) {
            // The message, error code and tags are prepared and handed to the tracer. Then the row
            // count goes to CapacityLimiter under the rows scene.
            String str = String.format(ResManager.loadKDString(
                "加载的单据体总行数超过了最大行数限制%1$s，请联系系统管理员。",
                "LoadEntryRowLimiterService_0", "bos-ormengine"), maxRows);
            KDException e = new KDException(new ErrorCode("bos.orm.load.exceedLoadEntryRow", str), new Object[0]);
            EntityTracer.addLocaleTag("maxRows", maxRows);
            EntityTracer.addLocaleTag("maxCells", maxCells);
            EntityTracer.addLocaleTag("rowsCount", rowsCount);
            EntityTracer.addLocaleTag("cellsCount", cellsCount);
            EntityTracer.throwException(e);
            CapacityScene scene = new CapacityScene("bos.load.rows.limit",
                ResManager.loadKDString("加载分录行限流", "LoadEntryRowLimiterService_2", "bos-ormengine",
                    new Object[0]),
                maxRows, true, true, true);
            CapacityLimiter.limit(scene, rowsCount, "");
        } else if (maxCells <= 0) {
            return;
        } else {
            if (cellsCount > maxCells) {
                String str =
                    String.format(
                        ResManager.loadKDString("加载的单据体总单元格数(行数*字段数)超过了最大单元格数限制%1$s，请联系系统管理员。",
                            "LoadEntryRowLimiterService_1", "bos-ormengine"),
                        maxCells);
                KDException e = new KDException(new ErrorCode("bos.orm.load.exceedLoadEntryRow", str), new Object[0]);
                EntityTracer.addLocaleTag("maxRows", maxRows);
                EntityTracer.addLocaleTag("maxCells", maxCells);
                EntityTracer.addLocaleTag("rowsCount", rowsCount);
                EntityTracer.addLocaleTag("cellsCount", cellsCount);
                EntityTracer.throwException(e);
                CapacityScene scene = new CapacityScene("bos.load.cells.limit",
                    ResManager.loadKDString("加载分录单元格数限流", "LoadEntryRowLimiterService_3",
                        "bos-ormengine", new Object[0]),
                    maxCells, true, true, true);
                CapacityLimiter.limit(scene, cellsCount, "");
            }
        }
    }

    /**
     * Called once per entry collection during save. entryCountTotal carries running totals under
     * the keys "rows" and "cells", so each call checks the sum over all collections so far. Null
     * arguments, or non-positive currRows or currFieldCount, skip both counting and checking.
     */
    static void checkSaveEntryRowAndCellSize(ICollectionProperty colp, Map<String, Integer> entryCountTotal,
        OperateOption option, int currRows, int currFieldCount) {
        try (EntityTraceSpan span =
                EntityTracer.create("LoadEntryRowLimiterService", "checkSaveOrUpdateEntryRowAndCellSize")) {
            if (colp == null || entryCountTotal == null || option == null || currRows <= 0 || currFieldCount <= 0) {
                return;
            }

            int maxRows = -1;
            int maxCells = -1;
            // Option values must parse as integers, or parseInt throws NumberFormatException.
            // Unset values leave -1, which means no limit.
            String maxRowsStr = option.getVariableValue("bos.save.rows.limit", null);
            // 获取入参当前租户允许保存的最大分录行数
            if (StringUtils.isNotBlank(maxRowsStr)) {
                maxRows = Integer.parseInt(maxRowsStr);
            }
            String maxCellsStr = option.getVariableValue("bos.save.cells.limit", null);
            // 获取入参当前租户允许保存的最大分录单元格数
            if (StringUtils.isNotBlank(maxCellsStr)) {
                maxCells = Integer.parseInt(maxCellsStr);
            }
            if ((maxRows <= 0 || maxRows >= DEFAULT_MAX) && (maxCells <= 0 || maxCells >= DEFAULT_MAX)) {
                return;
            }

            // The first call that gets past the limit check seeds both totals with 0, so the
            // additions below never read null.
            if (entryCountTotal.get("rows") == null) {
                entryCountTotal.put("rows", 0);
                entryCountTotal.put("cells", 0);

                if (span.isRealtime()) {
                    span.addTag("maxRows", String.valueOf(maxRows));
                    span.addTag("maxCells", String.valueOf(maxCells));
                }
            }

            if (span.isRealtime()) {
                String name = colp != null ? colp.getName() : "";
                span.addTag(name + "_fieldCount", String.valueOf(currFieldCount));
                span.addTag(name + "_size", String.valueOf(currRows));
                span.addLocaleTag(name + "_total", entryCountTotal);
            }

            // Example: totals of 80 rows and 400 cells, with currRows 30 and currFieldCount 5,
            // give 110 rows and 550 cells. With maxRows 100 the rows scene fires and cells are not
            // checked. Totals are stored before the check, so they include the rows just counted.
            int rows = entryCountTotal.get("rows") + currRows;
            int cells = entryCountTotal.get("cells") + currRows * currFieldCount;

            // 将累计的分录行数和单元格数记录到entryCountTotal中
            entryCountTotal.put("rows", rows);
            entryCountTotal.put("cells", cells);

            if (maxRows > 0 && maxRows < DEFAULT_MAX && rows > maxRows) {
                CapacityScene scene = new CapacityScene("bos.save.rows.limit", ResManager
                    .loadKDString("保存/更新分录行限流", "LoadEntryRowLimiterService_4", "bos-ormengine", new Object[0]),
                    maxRows, true, true, true);
                CapacityLimiter.limit(scene, rows, "");
            } else if (maxCells > 0 && maxCells < DEFAULT_MAX && cells > maxCells) {
                CapacityScene scene = new CapacityScene("bos.save.cells.limit", ResManager
                    .loadKDString("保存/更新分录单元格数限流", "LoadEntryRowLimiterService_5", "bos-ormengine", new Object[0]),
                    maxCells, true, true, true);
                CapacityLimiter.limit(scene, cells, "");
            }
        }
    }
}
