/*
 * Keeps each account's local entity cache from growing without bound by pruning it in the
 * background. Callers report cache use through triggerCleanup, and the shared singleton records
 * the table names each account touches in an AccountCacheInfo. Once the interval plus a
 * per-account random offset has passed, it submits one AsyncCleanuper for that account to a
 * three-worker pool. The task walks every registered table's per-subtype maps in the root cache:
 * it collects statistics, prunes each subtype down to a size threshold, then collects and logs
 * statistics again. The accountExecuting flag and the lastCleanupTime stamp together allow at most
 * one submitted-but-unfinished task per account, and tuning values are reread from system
 * properties whenever one of them changes.
 */
package kd.bos.orm.datamanager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ConfigurationUtil;

/**
 * 基础资料本地缓存清理管理器
 *
 * 功能：
 * - 触发检查时距上次清理超过清理间隔（加随机偏移），则提交异步清理
 * - 异步清理后每个子类型缓存数量不超过 threshold (默认为最大缓存数的80%)
 * - 第一步：彻底移除超过 keepAccessSeconds 秒未访问的缓存项
 * - 第二步：移除访问时间与命中次数均低于减半阈值的缓存项
 * - 第三步：仍超过上限时，按访问时间从旧到新移除
 *
 * 配置：
 * - basedata.localcache.cleanup.enable: 是否启用清理 (默认true)
 * - basedata.localcache.cleanup.interval: 清理间隔，单位分钟 (默认10分钟)
 * - basedata.localcache.cleanup.random.range: 随机范围，单位分钟 (默认1分钟)
 * - basedata.localcache.cleanup.threshold: 清理阈值 (默认0.8，即80%)
 * - basedata.localcache.cleanup.keep.access: 保留最近多少秒内访问过的缓存 (默认3600秒)
 * - basedata.localcache.cleanup.keep.hot: 热点命中次数阈值 (默认100)
 */
public class DataEntityLocalCacheCleanupManager {

    private static final Log log = LogFactory.getLog(DataEntityLocalCacheCleanupManager.class);

    /**
     * These six keys are read from system properties in loadConfig. The static block also watches
     * each one, so a change to any key reloads all six at once.
     */
    private static final String CFG_ENABLE = "basedata.localcache.cleanup.enable";
    private static final String CFG_INTERVAL = "basedata.localcache.cleanup.interval";
    private static final String CFG_RANDOM_RANGE = "basedata.localcache.cleanup.random.range";
    private static final String CFG_THRESHOLD = "basedata.localcache.cleanup.threshold";
    private static final String CFG_KEEP_ACCESS = "basedata.localcache.cleanup.keep.access";
    private static final String CFG_KEEP_HOT = "basedata.localcache.cleanup.keep.hot";

    /**
     * The configuration listeners also reach the manager through this method, so reloads act on
     * the same object that triggers cleanup.
     */
    public static DataEntityLocalCacheCleanupManager getInstance() {
        return INSTANCE;
    }

    /**
     * Declared after log and the key constants but before the static block. The constructor can
     * therefore already log and read configuration, and the listeners registered below find the
     * instance created.
     */
    private static final DataEntityLocalCacheCleanupManager INSTANCE = new DataEntityLocalCacheCleanupManager();

    /**
     * The defaults match those in loadConfig. The fields are volatile so that values written by
     * reloadConfig become visible to threads calling triggerCleanup without locking.
     */
    private volatile boolean enabled = true;
    private volatile int cleanupIntervalMinutes = 10;
    private volatile int cleanupRandomRangeMinutes = 1;
    /**
     * Fraction of the maximum key size. With the default 300000 keys and 0.8, each subtype map is
     * pruned to at most 240000 entries.
     */
    private volatile double cleanupThreshold = 0.8;
    /**
     * Entries last read at or before this many seconds ago are dropped outright in the first
     * phase, and half of this value is the age limit for the second phase.
     */
    private volatile long cleanupKeepAccessSeconds = 3600;
    /**
     * Half of this value, using integer division (100 gives 50), is the hit-count bar used by the
     * second phase.
     */
    private volatile int cleanupKeepHotHitCount = 100;

    /**
     * One record per account id, created on the first trigger and never removed here. It holds the
     * table names the task will visit and the timing state for the interval check.
     */
    private final Map<String, AccountCacheInfo> accountCacheInfoMap = new ConcurrentHashMap<>();

    /**
     * A key is present while a cleanup task for that account has been submitted and not yet
     * finished. Only the key's presence matters, not its value.
     */
    private final ConcurrentHashMap<String, Boolean> accountExecuting = new ConcurrentHashMap<>();

    /**
     * Created with three workers and shared by every account.
     */
    private final ThreadPool cleanupExecutor;

    static {
        // 监听关键配置变化并回调重载
        ConfigurationUtil.observeChange(CFG_ENABLE, (k, v) -> getInstance().reloadConfig());
        // Each listener ignores the key and value it receives and rereads all six properties.
        ConfigurationUtil.observeChange(CFG_INTERVAL, (k, v) -> getInstance().reloadConfig());
        ConfigurationUtil.observeChange(CFG_RANDOM_RANGE, (k, v) -> getInstance().reloadConfig());
        ConfigurationUtil.observeChange(CFG_THRESHOLD, (k, v) -> getInstance().reloadConfig());
        ConfigurationUtil.observeChange(CFG_KEEP_ACCESS, (k, v) -> getInstance().reloadConfig());
        ConfigurationUtil.observeChange(CFG_KEEP_HOT, (k, v) -> getInstance().reloadConfig());
    }

    /**
     * Configuration is loaded before the pool is created and before the log line, so the logged
     * flag is the loaded value.
     */
    private DataEntityLocalCacheCleanupManager() {
        loadConfig();
        this.cleanupExecutor = ThreadPools.newFixedThreadPool("DataEntityLocalCacheCleanup", 3);
        log.info("DataEntityLocalCacheCleanupManager initialized: enabled={}", enabled);
    }

    /**
     * 触发清理检查
     *
     * @param accountId 账号ID
     * @param bdTableName 数据表名
     * @param rootCache 根缓存对象
     */
    public void triggerCleanup(String accountId, String bdTableName, LocalMemoryCache rootCache) {
        // Any Exception raised while deciding or submitting is logged here rather than reaching
        // the caller's cache operation.
        try {
            doTriggerCleanup(accountId, bdTableName, rootCache);
        } catch (Exception e) {
            log.error("Cache cleanup trigger failed for tenant: {}, table: {}", accountId, bdTableName, e);
        }
    }

    /**
     * 重新加载配置
     */
    public void reloadConfig() {
        // The new values apply without locking. A task that has already been built keeps the
        // values it captured at construction.
        loadConfig();
        log.info("Cache cleanup config reloaded: enabled={}", enabled);
    }

    /**
     * 触发清理检查
     * 如果清理未启用或未到清理时间则跳过，如果已在执行中也跳过
     *
     * @param accountId 账号ID
     * @param bdTableName 数据表名
     * @param rootCache 根缓存对象
     */
    private void doTriggerCleanup(String accountId, String bdTableName, LocalMemoryCache rootCache) {
        // The table is registered even when cleanup is disabled or not yet due, so the next task
        // that runs also visits tables first seen in between.
        AccountCacheInfo tenantInfo = accountCacheInfoMap.computeIfAbsent(accountId, AccountCacheInfo::new);
        tenantInfo.registerBDTable(bdTableName);

        // 检查是否启用
        if (!enabled) {
            return;
        }

        // A cheap first check that does not touch accountExecuting. With the defaults, a call
        // within ten minutes (plus up to one minute of offset) of the last stamp returns here.
        if (!tenantInfo.needsCleanup(cleanupIntervalMinutes, cleanupRandomRangeMinutes)) {
            return;
        }

        // accountExecuting 不存在时才加入，原子操作，保证每个账号最多一个任务
        Boolean wasExecuting = accountExecuting.putIfAbsent(accountId, Boolean.TRUE);
        // A non-null result means another trigger or an unfinished task already holds the flag for
        // this account.
        if (wasExecuting != null) {
            // 已有任务在执行，跳过
            return;
        }

        try {
            // putIfAbsent 后再次检查是否需要清理（防止并发时多次提交）
            if (!tenantInfo.needsCleanup(cleanupIntervalMinutes, cleanupRandomRangeMinutes)) {
                // 不需要清理，移除执行标志并返回
                accountExecuting.remove(accountId);
                return;
            }

            // The cast truncates toward zero. For example, 300000 * 0.8 gives 240000, and that
            // limit applies to each subtype map separately, not to a whole table or account.
            int maxKeySize = getMaxKeySize();
            int threshold = (int) (maxKeySize * cleanupThreshold);

            // 提交异步任务（任务完成后会自动移除 accountExecuting）
            AsyncCleanuper cleaner = new AsyncCleanuper(
                RequestContext.get(),
                accountId,
                rootCache,
                tenantInfo,
                threshold,
                cleanupKeepAccessSeconds,
                cleanupKeepHotHitCount);

            // The task captures this calling thread's request context and the current tuning
            // values, so reloads after this point do not change the task.
            cleanupExecutor.execute(cleaner);
        } catch (Exception e) {
            log.error("Cache cleanup submit failed for tenant: {}", accountId, e);
            // 未提交成功时没有任务来移除执行标志
            accountExecuting.remove(accountId);
        } finally {
            // 无论成功失败都更新时间戳，避免 interval 内重复触发
            tenantInfo.updateCleanupTime();
        }
    }

    /**
     * 获取本地缓存最大占用数目
     *
     * @return 最大占用数目
     */
    private int getMaxKeySize() {
        // This key is not among the watched ones, but it is read on every submission, so a change
        // still takes effect on the next run. A non-numeric value falls back to 300000.
        String value = System.getProperty("orm.dataentity.localcache.maxkeysize", "300000");
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 300000;
        }
    }

    /**
     * 从System属性加载配置
     */
    private void loadConfig() {
        // The keys are parsed in order. If any one value fails to parse, the catch resets all six
        // fields to their defaults, including those that had already parsed; for example, an
        // interval of "abc" also re-enables cleanup. Boolean.parseBoolean does not throw: any text
        // other than "true" (ignoring case) disables cleanup.
        try {
            String enableStr = System.getProperty(CFG_ENABLE, "true");
            this.enabled = Boolean.parseBoolean(enableStr);

            String intervalStr = System.getProperty(CFG_INTERVAL, "10");
            this.cleanupIntervalMinutes = Integer.parseInt(intervalStr);

            String randomRangeStr = System.getProperty(CFG_RANDOM_RANGE, "1");
            this.cleanupRandomRangeMinutes = Integer.parseInt(randomRangeStr);

            String thresholdStr = System.getProperty(CFG_THRESHOLD, "0.8");
            this.cleanupThreshold = Double.parseDouble(thresholdStr);

            String accessStr = System.getProperty(CFG_KEEP_ACCESS, "3600");
            this.cleanupKeepAccessSeconds = Long.parseLong(accessStr);

            String hotStr = System.getProperty(CFG_KEEP_HOT, "100");
            this.cleanupKeepHotHitCount = Integer.parseInt(hotStr);
        } catch (Exception e) {
            log.error("Failed to load cache cleanup config, use default values", e);
            // 使用默认值
            this.enabled = true;
            this.cleanupIntervalMinutes = 10;
            this.cleanupRandomRangeMinutes = 1;
            this.cleanupThreshold = 0.8;
            this.cleanupKeepAccessSeconds = 3600;
            this.cleanupKeepHotHitCount = 100;
        }
    }

    /**
     * 异步清理任务 Runnable
     */
    static class AsyncCleanuper implements Runnable {

        /**
         * The request context of the triggering thread, installed again on the worker thread in
         * run.
         */
        private final RequestContext rc;
        private final String accountId;
        private final LocalMemoryCache rootCache;
        private final AccountCacheInfo tenantInfo;
        /**
         * The most active entries any single subtype map may keep after pruning.
         */
        private final int threshold;
        private final long cleanupKeepAccessSeconds;
        private final int cleanupKeepHotHitCount;

        /**
         * tenantInfo is the same object held in accountCacheInfoMap, so the stamps written by run
         * are seen by later triggers.
         */
        public AsyncCleanuper(
            RequestContext rc,
            String accountId,
            LocalMemoryCache rootCache,
            AccountCacheInfo tenantInfo,
            int threshold,
            long cleanupKeepAccessSeconds,
            int cleanupKeepHotHitCount) {
            this.rc = rc;
            this.accountId = accountId;
            this.rootCache = rootCache;
            this.tenantInfo = tenantInfo;
            this.threshold = threshold;

            this.cleanupKeepAccessSeconds = cleanupKeepAccessSeconds;
            this.cleanupKeepHotHitCount = cleanupKeepHotHitCount;
        }

        @Override
        public void run() {
            // A copy of the caller's context is installed on the pool thread before any cache
            // access.
            RequestContext.copyAndSet(rc);
            try {
                executeCleanup();
            } catch (Exception e) {
                log.error("Cache cleanup task failed for tenant: {}", accountId, e);
            } finally {
                // 任务完成后更新时间戳和移除执行标志
                tenantInfo.updateCleanupTime();
                // The stamp is written again so the next interval counts from the end of this run.
                // The flag is removed after that, so a trigger arriving right after removal
                // already sees the fresh stamp and is not due.
                tenantInfo.finish();
                // 移除执行标志
                getInstance().accountExecuting.remove(accountId);
            }
        }

        /**
         * 实际执行清理
         */
        private void executeCleanup() {
            // Makes three passes over one snapshot of table names: statistics, pruning, then
            // statistics again. A failure in one table is logged and skipped so the remaining
            // tables are still handled.
            try {
                log.info("Start cache cleanup for tenant: {}", accountId);
                Map<String, SubTypeStat> globalStats = new HashMap<>(); // 子类型 -> SubTypeStat
                Map<String, Integer> tableStats = new HashMap<>(); // bdTableName -> 数据量
                Map<String, Integer> tableSubTypeCountStats = new HashMap<>();
                int totalSize = 0;

                // 第一遍遍历：收集统计信息
                Set<String> bdTables = new HashSet<>(tenantInfo.cachedBDTables);
                // The HashSet copy freezes the table names, so tables registered during the run
                // are left for the next run and all three passes see the same names.
                for (String bdTableName : bdTables) {
                    try {
                        // totalSize counts non-null values across every subtype of every table
                        // that was read successfully.
                        int tableSize = collectTableCacheStats(bdTableName, rootCache, globalStats, tableStats,tableSubTypeCountStats);
                        totalSize += tableSize;
                    } catch (Exception e) {
                        log.error("Collect table cache stats failed: tenant={}, table={}", accountId, bdTableName, e);
                    }
                }

                // 记录清理前的统计
                logGlobalStats("before", totalSize, globalStats, tableStats,tableSubTypeCountStats);

                // 第二遍遍历：执行清理（使用相同的表集合）
                int cleanedCount = 0;
                int remainingCount = 0;
                for (String bdTableName : bdTables) {
                    try {
                        // result[0] is the number of entries removed and result[1] is the number
                        // of non-null entries left in that table.
                        int[] result = cleanupTableCache(bdTableName, rootCache, threshold);
                        cleanedCount += result[0];
                        remainingCount += result[1];
                    } catch (Exception e) {
                        log.error("Cleanup table cache failed: tenant={}, table={}", accountId, bdTableName, e);
                    }
                }

                log.info("Cache cleanup result: tenant={}, totalCleaned={}, totalRemaining={}/{}",
                    accountId, cleanedCount, remainingCount, totalSize);

                // 清理后再次收集统计信息并记录
                globalStats.clear();
                // All three maps and totalSize are reset so that the SubTypeStat totals from the
                // first pass are not added into the after-cleanup figures.
                tableStats.clear();
                tableSubTypeCountStats.clear();
                totalSize = 0;

                // 第三遍遍历：收集清理后的统计信息（复用相同的表集合）
                for (String bdTableName : bdTables) {
                    try {
                        int tableSize = collectTableCacheStats(bdTableName, rootCache, globalStats, tableStats,tableSubTypeCountStats);
                        totalSize += tableSize;
                    } catch (Exception e) {
                        log.error("Collect table cache stats after cleanup failed: tenant={}, table={}", accountId, bdTableName, e);
                    }
                }

                // 记录清理后的统计
                logGlobalStats("after", totalSize, globalStats, tableStats,tableSubTypeCountStats);
                log.info("Cache cleanup completed for tenant: {}", accountId);

            } catch (Exception e) {
                log.error("Cache cleanup failed for tenant: {}", accountId, e);
            }
        }

        /**
         * 收集单个表的缓存统计信息
         */
        private int collectTableCacheStats(String bdTableName,
            LocalMemoryCache rootCache, Map<String, SubTypeStat> globalStats, Map<String, Integer> tableStats, Map<String, Integer> tableSubTypeCountStats) {

            // The root cache is keyed by the lower-cased table name, while the registered names
            // keep their case. Each value maps a subtype name to a map of entity keys and cached
            // values.
            String cacheKey = bdTableName.toLowerCase();
            @SuppressWarnings("unchecked")
            Map<String, Map<Object, Object>> dataEntityCache =
                (Map<String, Map<Object, Object>>) rootCache.get(cacheKey);

            // A missing or empty table cache contributes nothing and gets no row in tableStats.
            if (dataEntityCache == null || dataEntityCache.isEmpty()) {
                return 0;
            }
            int tableTotalSize = 0;
            int subTypeCount = 0;

            for (Map.Entry<String, Map<Object, Object>> entry : dataEntityCache.entrySet()) {
                String subType = entry.getKey();
                Map<Object, Object> subCache = entry.getValue();

                // This counts non-null values, which may include values that are not
                // LocaleCacheValue. Pruning never inspects those, so the statistics can include
                // entries that pruning does not touch.
                int subCacheSize = countValidEntries(subCache);
                if (subCacheSize > 0) {
                    tableTotalSize += subCacheSize;
                    subTypeCount++;
                    // The same subtype name in several tables adds up in one SubTypeStat. For
                    // example, 10 entries in table A and 5 in table B give 15.
                    SubTypeStat stat = globalStats.computeIfAbsent(subType, k -> new SubTypeStat(k));
                    stat.addTableSize(bdTableName, subCacheSize);
                }
            }
            // A table whose subtypes hold only null values is still recorded, with a size of 0 and
            // a subtype count of 0.
            tableStats.put(bdTableName, tableTotalSize);
            tableSubTypeCountStats.put(bdTableName, subTypeCount);
            return tableTotalSize;
        }

        /**
         * 清理单个表的缓存
         *
         * @return [清理的项数, 剩余的项数]
         */
        private int[] cleanupTableCache(
            String bdTableName,
            LocalMemoryCache rootCache,
            int threshold) {

            String cacheKey = bdTableName.toLowerCase();
            @SuppressWarnings("unchecked")
            Map<String, Map<Object, Object>> dataEntityCache =
                (Map<String, Map<Object, Object>>) rootCache.get(cacheKey);

            if (dataEntityCache == null || dataEntityCache.isEmpty()) {
                return new int[]{0, 0};
            }

            int totalCleaned = 0;
            int totalRemaining = 0;
            int totalSubTypes = 0;
            int cleanedSubTypes = 0;

            // 按子类型逐个清理
            for (Map.Entry<String, Map<Object, Object>> entry : dataEntityCache.entrySet()) {
                String subType = entry.getKey();
                Map<Object, Object> subCache = entry.getValue();
                // 清理单个子类型缓存
                int validSize = countValidEntries(subCache);
                // Subtypes with no non-null values are skipped and count as neither cleaned nor
                // remaining.
                if (validSize == 0) {
                    continue;
                }
                totalSubTypes++;
                int cleaned = cleanupSubTypeCache(subType, subCache, threshold);
                totalCleaned += cleaned;
                // For example, 250000 valid entries with 10000 removed adds 240000 to the
                // remaining count.
                totalRemaining += (validSize - cleaned);
                if (cleaned > 0) {
                    cleanedSubTypes++;
                }
            }
            return new int[]{totalCleaned, totalRemaining};
        }

        /**
         * 清理单个子类型缓存
         * 三步清理策略：
         * 第一步：彻底移除过期的缓存项
         * 第二步：移除访问时间与命中次数均低于减半阈值的冷数据
         * 第三步：仍超过上限时，按访问时间从旧到新移除
         */
        private int cleanupSubTypeCache(String subType, Map<Object, Object> subCache, int maxSize) {
            // A single timestamp serves all three phases so their cutoffs are consistent. With the
            // default 3600 seconds, keepAccessTime is now minus 3600000 ms.
            long currentTime = System.currentTimeMillis();
            long keepAccessTime = currentTime - (cleanupKeepAccessSeconds * 1000);

            // 第一步：彻底移除过期的缓存项
            LinkedList<Map.Entry<Object, Object>> expiredEntries = new LinkedList<>();
            LinkedList<Map.Entry<Object, Object>> activeEntries = new LinkedList<>();

            // 分离过期和活跃的缓存项
            for (Map.Entry<Object, Object> entry : subCache.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof DataEntityLocalCacheManager.LocaleCacheValue) {
                    DataEntityLocalCacheManager.LocaleCacheValue cacheEntry = (DataEntityLocalCacheManager.LocaleCacheValue) value;
                    // Using <= means an entry read exactly at the cutoff counts as expired.
                    if (cacheEntry.getLastAccessTime() <= keepAccessTime) {
                        // 过期项：直接彻底删除
                        expiredEntries.add(entry);
                    } else {
                        // 活跃项：保留待后续处理
                        activeEntries.add(entry);
                    }
                }
            }

            // 如果没有任何缓存项，直接返回
            if (expiredEntries.isEmpty() && activeEntries.isEmpty()) {
                return 0;
            }

            int removed = 0;

            // 删除所有过期项
            int phase1Removed = 0;
            // Removal happens after the scan rather than inside it, so the entrySet iteration
            // above is not changed while it is in progress.
            for (Map.Entry<Object, Object> entry : expiredEntries) {
                subCache.remove(entry.getKey());
                phase1Removed++;
            }
            expiredEntries.clear();
            removed += phase1Removed;

            // 计算剩余活跃项数量
            int remainingSize = activeEntries.size();
            // For example, with maxSize 240000, 230000 active entries left after phase one return
            // here, while 250000 go on to phase two.
            if (remainingSize <= maxSize) {
                return removed;
            }

            // 如果仍超过 threshold，按最后访问时间排序，从旧到新开始删除
            activeEntries.sort((e1, e2) -> {
                long time1 = getAccessTime(e1.getValue());
                long time2 = getAccessTime(e2.getValue());
                return Long.compare(time1, time2);
            });

            // 第二步：保留最热数据，删除冷数据
            //    计算保留时间：当前时间 - (cleanupKeepAccessSeconds / 2) 秒
            long reducedKeepAccessTime = currentTime - ((cleanupKeepAccessSeconds / 2) * 1000);
            //    保留命中次数阈值：取原阈值的一半（向下取整）
            int reducedHitCountThreshold = cleanupKeepHotHitCount / 2;

            //    遍历活跃项列表，删除不满足保留条件的项
            int phase2Removed = 0;

            // With the defaults, the cutoffs are 1800 seconds and 50 hits. An entry idle for 40
            // minutes with 49 hits is removed; idle for 40 minutes with 50 hits, it is kept; idle
            // for 20 minutes, it is kept whatever its hit count.
            Iterator<Map.Entry<Object, Object>> it = activeEntries.iterator();
            while (it.hasNext()) {
                // The size is rechecked before each step, so removal stops as soon as the count
                // reaches maxSize, even if older cold entries remain.
                remainingSize = activeEntries.size();
                // 检查剩余大小是否已满足目标
                if (remainingSize <= maxSize) {
                    break;
                }
                Map.Entry<Object, Object> entry = it.next();
                Object cacheValue = entry.getValue();

                if (cacheValue instanceof DataEntityLocalCacheManager.LocaleCacheValue) {
                    DataEntityLocalCacheManager.LocaleCacheValue cacheEntry = (DataEntityLocalCacheManager.LocaleCacheValue) cacheValue;
                    // 删除条件：最后访问时间 ≤ 减半后的保留时间 且 命中次数 < 减半后的阈值
                    if (cacheEntry.getLastAccessTime() <= reducedKeepAccessTime &&
                        cacheEntry.getHitCount() < reducedHitCountThreshold) {
                        subCache.remove(entry.getKey());
                        // Removing through the iterator keeps activeEntries in step with subCache,
                        // so activeEntries.size() is the live count used by the checks.
                        it.remove();
                        phase2Removed++;
                    }
                }
            }
            removed += phase2Removed;

            // 检查是否已满足目标
            remainingSize = activeEntries.size();
            if (remainingSize <= maxSize) {
                return removed;
            }

            // 第三步：如果仍未满足目标，按访问时间顺序删除
            int phase3Removed = 0;

            // Phase three starts again from the oldest survivors and removes them without any
            // condition. For example, 250000 active entries with 3000 removed in phase two lose
            // their oldest 7000 here, leaving 240000.
            it = activeEntries.iterator();
            while (it.hasNext()) {
                remainingSize = activeEntries.size();
                if (remainingSize <= maxSize) {
                    break;
                }
                Map.Entry<Object, Object> entry = it.next();
                subCache.remove(entry.getKey());
                it.remove();
                phase3Removed++;
            }
            removed += phase3Removed;

            // 最终检查
            remainingSize = activeEntries.size();
            // Returns the total removed across all three phases. cleanupTableCache subtracts this
            // total from the subtype's non-null count.
            return removed;
        }

        /**
         * 获取缓存项的访问时间
         */
        private long getAccessTime(Object cacheValue) {
            // The fallback of 0 would sort a non-LocaleCacheValue value ahead of every timestamped
            // entry.
            if (cacheValue instanceof DataEntityLocalCacheManager.LocaleCacheValue) {
                return ((DataEntityLocalCacheManager.LocaleCacheValue) cacheValue).getLastAccessTime();
            }
            return 0;
        }

        /**
         * 计算有效的缓存项数量
         */
        private int countValidEntries(Map<Object, Object> cache) {
            // Counts every non-null value, whatever its type.
            int count = 0;
            for (Object value : cache.values()) {
                if (value != null) {
                    count++;
                }
            }
            return count;
        }

        /**
         * 记录全局统计信息
         */
        private void logGlobalStats(String stage, int totalSize,
            Map<String, SubTypeStat> globalStats, Map<String, Integer> tableStats,Map<String, Integer> tableSubTypeCountStats) {
            // If no subtype held entries, nothing is logged, even when tableStats has rows with
            // size 0.
            if (globalStats.isEmpty()) {
                return;
            }
            List<Map.Entry<String, SubTypeStat>> sortedSubTypeEntries = new ArrayList<>(globalStats.entrySet());
            // Sorted by totalSize in descending order, so the largest subtypes come first.
            sortedSubTypeEntries.sort((a, b) -> Integer.compare(b.getValue().totalSize, a.getValue().totalSize));

            // 子类型详细信息（前10条）
            StringBuilder subTypeTop10Info = new StringBuilder();
            int subTypeLimit = Math.min(10, sortedSubTypeEntries.size());
            for (int i = 0; i < subTypeLimit; i++) {
                Map.Entry<String, SubTypeStat> entry = sortedSubTypeEntries.get(i);
                String subType = entry.getKey();
                SubTypeStat stat = entry.getValue();
                if(i>0){
                    subTypeTop10Info.append(", ");
                }
                // 截断过长的类型名称
                String displayName = truncateSubTypeName(subType, 50);
                // Each item shows the possibly truncated name, the full name length in
                // parentheses, and the entry count. A 60-character name, for example, appears as
                // its first 47 characters plus "...", then (60)=count.
                subTypeTop10Info.append(String.format("%s(%d)=%d", displayName,subType.length(), stat.totalSize));
            }

            // 数据表缓存数量（前10条）
            List<Map.Entry<String, Integer>> sortedTableEntries = new ArrayList<>(tableStats.entrySet());
            sortedTableEntries.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));

            StringBuilder tableTop10Info = new StringBuilder();
            int tableLimit = Math.min(10, sortedTableEntries.size());
            for (int i = 0; i < tableLimit; i++) {
                Map.Entry<String, Integer> entry = sortedTableEntries.get(i);
                if(i>0){
                    tableTop10Info.append(", ");
                }
                tableTop10Info.append(String.format("%s=%d", entry.getKey(), entry.getValue()));
            }

            // 数据表子类型数量（前10条）
            List<Map.Entry<String, Integer>> sortedSubTypeCountEntries = new ArrayList<>(tableSubTypeCountStats.entrySet());
            sortedSubTypeCountEntries.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));

            StringBuilder tableSubTypeCountTop10Info = new StringBuilder();
            int subTypeCountLimit = Math.min(10, sortedSubTypeCountEntries.size());
            for (int i = 0; i < subTypeCountLimit; i++) {
                Map.Entry<String, Integer> entry = sortedSubTypeCountEntries.get(i);
                if(i>0){
                    tableSubTypeCountTop10Info.append(", ");
                }
                tableSubTypeCountTop10Info.append(String.format("%s=%d", entry.getKey(), entry.getValue()));
            }

            // Everything is written as one log record, with \r\n separating the three top-ten
            // lists.
            log.info("Cache cleanup stats [{}]: bdType={}, subType={}, dataCount={}, " +
                    "\r\n subTypeTop10=[{}], \r\n bdTableTop10=[{}], \r\n bdTableSubTypeCountTop10=[{}]",
                stage, tableStats.size(), globalStats.size(), totalSize,
                subTypeTop10Info.toString(), tableTop10Info.toString(),tableSubTypeCountTop10Info.toString());
        }
        /**
         * 截断过长的类型名称，保留前缀
         */
        private String truncateSubTypeName(String subType, int maxLength) {
            // For example, with maxLength 50, an 80-character name becomes its first 47 characters
            // plus "...", which is exactly 50 characters.
            if (subType == null) {
                return "null";
            }
            if (subType.length() <= maxLength) {
                return subType;
            }
            // 保留前缀
            return subType.substring(0, maxLength - 3) + "...";
        }
    }

    /**
     * 子类型统计传递对象
     */
    static class SubTypeStat {

        /**
         * Only the running total is kept. addTableSize ignores the table name, so the per-table
         * split is not recoverable from this object.
         */
        private final String subType;
        private int totalSize;

        SubTypeStat(String subType) {
            this.subType = subType;
            this.totalSize = 0;
        }

        public String getSubType() {
            return subType;
        }

        public int getTotalSize() {
            return totalSize;
        }

        /**
         * 添加表的大小到统计中
         *
         * @param bdTableName 数据表名
         * @param size 该表该子类型的缓存项数量
         */
        void addTableSize(String bdTableName, int size) {
            totalSize += size;
        }
    }

    /**
     * 账号缓存信息
     */
    static class AccountCacheInfo {

        private final String accountId;
        /**
         * Set to the creation time, so a new account's first cleanup comes only after a full
         * interval, not on its first trigger.
         */
        volatile long lastCleanupTime;

        /**
         * A concurrent set, because registerBDTable runs on triggering threads while the task
         * copies the set on a pool thread.
         */
        private final Set<String> cachedBDTables;
        /**
         * A value of 0 means no offset has been drawn yet. needsCleanup draws one lazily and
         * updateCleanupTime resets it.
         */
        private volatile long randomOffset;// 随机偏移（让不同账号的清理时间错开）
        private int cleanupCount = 0;

        AccountCacheInfo(String accountId) {
            this.accountId = accountId;
            this.lastCleanupTime = System.currentTimeMillis();
            this.cachedBDTables = ConcurrentHashMap.newKeySet();
            this.randomOffset = 0;
        }

        /**
         * 注册数据表
         */
        void registerBDTable(String bdTableName) {
            // Null or blank names are ignored, and repeated names collapse into one set entry.
            if (StringUtils.isNotBlank(bdTableName)) {
                cachedBDTables.add(bdTableName);
            }
        }

        /**
         * 判断是否需要清理
         *
         * @param intervalMinutes 基础间隔时间(分钟)
         * @param randomRangeMinutes 随机范围(分钟)
         * @return true 表示需要清理
         */
        boolean needsCleanup(int intervalMinutes, int randomRangeMinutes) {
            // A draw of exactly 0 leaves the field at 0, so it is drawn again on the next call.
            // With a range of 0 minutes, the offset stays 0 and only the base interval applies.
            if (randomOffset == 0) {
                // 在 [0, randomRangeMinutes) 之间随机
                long randomMillis = (long) (Math.random() * randomRangeMinutes * 60.0 * 1000);
                randomOffset = randomMillis;
            }

            // interval 作为基础值，加上随机偏移
            long intervalMillis = intervalMinutes * 60 * 1000L;
            long actualInterval = intervalMillis + randomOffset;

            long elapsedTime = System.currentTimeMillis() - lastCleanupTime;
            // The comparison is strict, so exactly the computed interval is not yet enough to
            // trigger cleanup.
            return elapsedTime > actualInterval;
        }

        /**
         * 更新最后清理时间并清空随机偏移
         */
        void updateCleanupTime() {
            // The two fields are written separately. A reader between the two writes can see the
            // new time together with the old offset.
            lastCleanupTime = System.currentTimeMillis();
            randomOffset = 0; // 清空偏移，下一轮重新生成
        }

        /**
         * Counts completed runs for this account. It is called from run's finally block after the
         * cleanup stamp is updated.
         */
        void finish(){
            if(cleanupCount>Integer.MAX_VALUE){
                cleanupCount = 1;
            }else {
                cleanupCount = cleanupCount+1;
            }
        }

    }
}
