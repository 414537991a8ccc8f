/*
 * Exercises DataEntityCacheManager for the material type. It covers filling the cache by key and
 * by number, filter-key and absent-key records, eviction by ORM and DataManager writes,
 * DataManagerCacheOption scoping, and trimming of the local tier by
 * DataEntityLocalCacheCleanupManager. Each test gets a fresh account id in useOwnAccount, and
 * settings changed through setting are put back afterwards, so tests share neither cache contents
 * nor configuration. The cleanup tests read the raw local cache through localCache and localKeys
 * (table name, then MATERIAL, then key), trigger cleanup by hand, and use sleeps to set up the
 * ages and access times that cleanup compares.
 */
package kd.bos.orm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.datamanager.DataEntityLocalCacheCleanupManager;
import kd.bos.orm.impl.DataManager;
import kd.bos.orm.impl.DataManagerCacheOption;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ConfigurationUtil;

/**
 * The entity cache, its eviction by DataManager writes (and the option that turns that
 * off), and the background trimming of the local cache. Each test runs under an account of its
 * own, so it starts with an empty cache.
 */
public class EntityCacheTest extends OrmTestBase {

    /**
     * Combined with System.nanoTime in useOwnAccount so that each test instance gets an account id
     * no earlier test used, which keeps the per-account caches apart.
     */
    private static final AtomicInteger ACCOUNTS = new AtomicInteger();

    /**
     * Value each changed key had before its first change in this test, read from
     * System.getProperty; a key absent there maps to null and is restored with null.
     */
    private final Map<String, String> savedSettings = new HashMap<>();

    /**
     * Account of the running test; localCache opens the local memory cache under it, and
     * withAccount switches away from it and back.
     */
    private String account;

    @Before
    public void useOwnAccount() {
        // For example, the third test instance gets cacheacct3_ followed by the current nano time.
        account = "cacheacct" + ACCOUNTS.incrementAndGet() + "_" + System.nanoTime();
        RequestContext.get().setAccountId(account);
    }

    /** Restores the settings a test changed through {@link #setting}. */
    @After
    public void restoreSettings() {
        // Runs even after a failed assertion, since JUnit calls @After methods regardless, so no
        // changed setting leaks into the next test.
        for (Map.Entry<String, String> e : savedSettings.entrySet()) {
            ConfigurationUtil.set(e.getKey(), e.getValue());
        }
    }

    /**
     * Only the first old value of a key is kept, so a key set several times in one test (as
     * cleanup.enable is) returns to its value from before the test, not to an intermediate one.
     */
    private void setting(String key, String value) {
        if (!savedSettings.containsKey(key)) {
            savedSettings.put(key, System.getProperty(key));
        }
        ConfigurationUtil.set(key, value);
    }

    /** Materials as stored, read back through DataManager (so they have their snapshots). */
    private static Object[] storedMaterials(String... numbers) {
        Object[] ids = new Object[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            // Each number also becomes the name, e.g. M1 is stored as Material M1; only the key is
            // kept for the read below.
            ids[i] = insertMaterial(numbers[i], "Material " + numbers[i]).getPkValue();
        }
        // One read for all keys; the tests index the result in the order of numbers, e.g.
        // materials[1] is taken as M2.
        return new DataManager(materialType).read(ids);
    }

    /**
     * Casts without a check; every argument here comes from DataManager.read or from the cache.
     */
    private static Object pk(Object obj) {
        return ((DynamicObject) obj).getPkValue();
    }

    /** Objects are served by key and by number, keys by filter, and absent keys are remembered. */
    @Test
    public void cacheServesObjectsByKeyNumberAndFilter() {
        Object[] materials = storedMaterials("M1", "M2");
        DataEntityCacheManager cache = new DataEntityCacheManager(materialType);
        // putByNumbers indexes by the number property as well as by key, which getByNumbers below
        // needs.
        cache.putByNumbers("number", materials);

        // 4242L has no cached object and is simply left out of the map, so the size is 2, not 3.
        Map<Object, Object> hits = cache.get(new Object[] { pk(materials[0]), pk(materials[1]), 4242L });
        assertEquals(2, hits.size());
        assertSame(materials[1], hits.get(pk(materials[1])));
        // Numbers without a cached object, here M9 and the empty string, are left out of the
        // result.
        Map<Object, Object> byNumber = cache.getByNumbers("M2", "M9", "");
        assertEquals(new HashSet<>(Arrays.asList("M2")), byNumber.keySet());
        assertEquals(pk(materials[1]), pk(byNumber.get("M2")));

        QFilter[] filters = { new QFilter("number", "like", "M%") };
        // Before putCachePks the filter has no record, and a miss is null, not an empty array.
        assertNull(cache.getCachePks(filters));
        cache.putCachePks(filters, new Object[] { pk(materials[0]), pk(materials[1]) });
        assertArrayEquals(new Object[] { pk(materials[0]), pk(materials[1]) }, cache.getCachePks(filters));

        // Absent-key records are separate from object misses: a key missing from get is not
        // reported absent until putNotExistPKs records it.
        assertFalse(cache.isNotExistPK(4242L));
        cache.putNotExistPKs(new Object[] { 4242L });
        assertTrue(cache.isNotExistPK(4242L));
        // The string form of the key also counts as absent, so the check matches a Long key and
        // its String form alike.
        assertTrue(cache.isNotExistPK("4242"));

        // withAccount puts this test's account back afterwards, so the lines below still use the
        // filled cache.
        assertTrue("another account has its own cache", withAccount(account + "x",
                () -> new DataEntityCacheManager(materialType).get(new Object[] { pk(materials[0]) }).isEmpty()));

        // with the shared (Redis) tier off, the local cache alone serves the objects
        setting("fxtenant_basedata.rediscache.enable", "false");
        // Emptied first, so the following get can succeed only from what put writes with the
        // shared tier off.
        cache.removeByDt();
        cache.put(materials);
        assertEquals(2, cache.get(new Object[] { pk(materials[0]), pk(materials[1]) }).size());
    }

    /** A save through the ORM evicts the saved objects; the others are still served. */
    @Test
    public void ormSaveEvictsSavedObjects() {
        Object[] materials = storedMaterials("M1", "M2");
        DataEntityCacheManager cache = new DataEntityCacheManager(materialType);
        cache.put(materials);

        // A fresh read rather than materials[0], so the cached object itself is not changed;
        // changedCachedObjectIsServedFromSharedCopy covers what changing it does.
        DynamicObject changed = (DynamicObject) new DataManager(materialType).read(pk(materials[0]));
        changed.set("number", "M1x");
        // Saved through ORM, not DataManager; the key of M1 is evicted all the same.
        ORM.create().save(changed);

        Map<Object, Object> hits = cache.get(new Object[] { pk(materials[0]), pk(materials[1]) });
        // M2 was not saved, so only its key is still served.
        assertEquals(new HashSet<>(Arrays.asList(pk(materials[1]))), hits.keySet());
        assertEquals("M2", ((DynamicObject) hits.get(pk(materials[1]))).getString("number"));
    }

    /**
     * A cached object changed by its user no longer counts as cached: the shared
     * copy is served instead, with the stored values, entries included.
     */
    @Test
    public void changedCachedObjectIsServedFromSharedCopy() {
        Object[] materials = storedMaterials("M1");
        DataEntityCacheManager cache = new DataEntityCacheManager(materialType);
        cache.put(materials);
        DynamicObject local = (DynamicObject) cache.get(new Object[] { pk(materials[0]) }).get(pk(materials[0]));
        // Changing the served object marks it as changed, so the next get must not hand out this
        // instance again.
        local.set("number", "changed");

        DynamicObject copy = (DynamicObject) cache.get(new Object[] { pk(materials[0]) }).get(pk(materials[0]));
        assertNotSame(local, copy);
        assertEquals("M1", copy.getString("number"));
        // The copy's entry collection holds its 2 stored rows, so entries are rebuilt along with
        // the header values.
        assertEquals(2, copy.getDynamicObjectCollection("multilanguagetext").size());
        // The copy now stands as the cached object: a third get returns the same instance.
        assertSame(copy, cache.get(new Object[] { pk(materials[0]) }).get(pk(materials[0])));
    }

    /**
     * removeByPrimaryKey drops only those keys, removeByFilterDt the filter and
     * absent-key records, removeByDt (also by table name) every object and number of the type.
     */
    @Test
    public void removalsDropTheirPartOfTheCache() {
        Object[] materials = storedMaterials("M1", "M2", "M3");
        DataEntityCacheManager cache = new DataEntityCacheManager(materialType);
        cache.putByNumbers("number", materials);
        QFilter[] filters = { new QFilter("number", "=", "M1") };
        cache.putCachePks(filters, new Object[] { pk(materials[0]) });
        cache.putNotExistPKs(new Object[] { 4242L });
        Object[] all = { pk(materials[0]), pk(materials[1]), pk(materials[2]) };

        // Besides the key itself, this drops M1's number entry and the filter record, as the next
        // three assertions show.
        cache.removeByPrimaryKey(pk(materials[0]), null);
        assertEquals(new HashSet<>(Arrays.asList(all[1], all[2])), cache.get(all).keySet());
        assertTrue(cache.getByNumbers("M1").isEmpty());
        assertNull(cache.getCachePks(filters));
        // Put back so that removeByFilterDt below has something to remove.
        cache.putCachePks(filters, new Object[] { pk(materials[0]) });
        cache.putNotExistPKs(new Object[] { 4242L });

        cache.removeByFilterDt();
        assertNull(cache.getCachePks(filters));
        assertFalse(cache.isNotExistPK(4242L));
        // Objects survive removeByFilterDt: M2 and M3 are still served.
        assertEquals(2, cache.get(all).size());

        cache.removeByDt();
        assertTrue(cache.get(all).isEmpty());
        assertTrue(cache.getByNumbers("M2", "M3").isEmpty());

        cache.put(materials);
        // A manager built from the table name rather than the entity type clears the same cache,
        // so the manager built from materialType then serves nothing.
        new DataEntityCacheManager("T_FX_MATERIAL").removeByDt();
        assertTrue(cache.get(all).isEmpty());
    }

    /**
     * With DataManagerCacheOption.create(false) open, save, update and delete leave the cache
     * as it is; once closed, they evict again. Options nest.
     */
    @Test
    public void cacheOptionTurnsEvictionOffUntilClosed() {
        Object[] materials = storedMaterials("M1", "M2");
        Object[] all = { pk(materials[0]), pk(materials[1]) };
        DataEntityCacheManager cache = new DataEntityCacheManager(materialType);
        cache.put(materials);
        DataManager dm = new DataManager(materialType);

        // create(false) makes this option current until try-with-resources closes it;
        // DataManagerCacheOption.get returns it meanwhile.
        try (DataManagerCacheOption off = DataManagerCacheOption.create(false)) {
            DynamicObject changed = (DynamicObject) dm.read(all[0]);
            changed.set("number", "M1x");
            dm.save(changed);
            dm.update(new Object[] { changed });
            dm.delete(new Object[] { all[1] });
            // Neither the save, the update nor the delete of M2 evicted anything, so both keys are
            // still served even though M2's row is deleted.
            assertEquals(2, cache.get(all).size());
            // An inner option with true overrides the outer false while it is open.
            try (DataManagerCacheOption on = DataManagerCacheOption.create(true)) {
                // Deleting M2 again, now with eviction on, drops M2's entry but not M1's.
                dm.delete(new Object[] { all[1] });
                assertEquals(new HashSet<>(Arrays.asList(all[0])), cache.get(all).keySet());
            }
            // Closing the inner option makes the outer one current again rather than leaving none.
            assertSame(off, DataManagerCacheOption.get());
            // The option also covers saves through ORM: M1 stays cached.
            ORM.create().save((DynamicObject) dm.read(all[0]));
            assertEquals(1, cache.get(all).size());
        }
        // With the outer option closed, no option is current.
        assertNull(DataManagerCacheOption.get());

        DynamicObject changed = (DynamicObject) dm.read(all[0]);
        changed.set("number", "M1y");
        dm.save(changed);
        // Eviction is back without an option: M1's entry goes, M2's was already dropped, so
        // nothing is served.
        assertTrue(cache.get(all).isEmpty());
    }

    /** The keys of the local cache entries of fx_material under this test's account. */
    private Set<Object> localKeys() {
        // A missing table or entity level yields an empty set, so the check works before anything
        // is cached.
        Map<?, ?> root = (Map<?, ?>) localCache().get("t_fx_material");
        Map<?, ?> sub = root == null ? null : (Map<?, ?>) root.get(MATERIAL);
        // A copy, so later cache changes do not alter a set already taken.
        return sub == null ? new HashSet<>() : new HashSet<>(sub.keySet());
    }

    private LocalMemoryCache localCache() {
        // The same local cache that triggerCleanup is given, opened under this test's account and
        // the region bd.
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(account, "bd", new CacheConfigInfo());
    }

    /** Cleanup as soon as asked for, down to maxKeySize * threshold entries per type; off until enabled. */
    private void cleanupSettings(String maxKeySize, String threshold, String keepAccessSeconds, String keepHot) {
        // Cleanup stays off while a test fills the cache; the tests turn it on only just before
        // triggering, so no run trims early.
        setting("basedata.localcache.cleanup.enable", "false");
        setting("basedata.localcache.cleanup.interval", "0");
        setting("basedata.localcache.cleanup.random.range", "0");
        // The target is maxKeySize times threshold, e.g. 4 and 0.5 give 2 entries.
        setting("basedata.localcache.cleanup.threshold", threshold);
        setting("basedata.localcache.cleanup.keep.access", keepAccessSeconds);
        setting("basedata.localcache.cleanup.keep.hot", keepHot);
        setting("orm.dataentity.localcache.maxkeysize", maxKeySize);
    }

    /** Triggers a cleanup and waits for the local cache to hold the expected keys. */
    private void cleanupTo(Set<Object> expected) throws InterruptedException {
        Thread.sleep(5);
        // Cleanup runs in the background, so triggering alone does not change localKeys yet.
        DataEntityLocalCacheCleanupManager.getInstance().triggerCleanup(account, "t_fx_material", localCache());
        // Polls for up to 5 seconds; if the keys never match, the final assertion reports the last
        // state seen.
        long end = System.currentTimeMillis() + 5000;
        while (!expected.equals(localKeys()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(expected, localKeys());
    }

    private static Set<Object> keys(Object... objs) {
        Set<Object> keys = new HashSet<>();
        for (Object obj : objs) {
            // String form, since the local cache holds its keys as strings and a Long key would
            // never equal them.
            keys.add(pk(obj).toString());
        }
        return keys;
    }

    /**
     * A triggered cleanup trims the local cache to maxkeysize * threshold entries, the least
     * recently used first; a changed setting counts only once reloadConfig has reread it.
     */
    @Test
    public void triggerCleanupTrimsLocalCacheAfterReload() throws InterruptedException {
        // A target of 4 times 0.5 = 2 entries; a keep.access of 3600 seconds means no entry is
        // idle long enough to go for that reason.
        cleanupSettings("4", "0.5", "3600", "100");
        Object[] materials = storedMaterials("M1", "M2", "M3", "M4", "M5");
        DataEntityCacheManager cache = new DataEntityCacheManager(materialType);
        cache.put(materials);
        // The pause makes the later gets of M4 and M5 clearly more recent than all five puts, so
        // M1 to M3 are the least recently used.
        Thread.sleep(20);
        cache.get(new Object[] { pk(materials[3]), pk(materials[4]) });
        assertEquals(keys(materials), localKeys());

        // Set directly in the system properties; cleanupSettings already recorded this key, so
        // restoreSettings still puts it back.
        System.setProperty("basedata.localcache.cleanup.enable", "true");
        DataEntityLocalCacheCleanupManager.getInstance().triggerCleanup(account, "t_fx_material", localCache());
        // Gives a background run time to act before checking that none did.
        Thread.sleep(200);
        assertEquals("still disabled until reloaded", 5, localKeys().size());

        DataEntityLocalCacheCleanupManager.getInstance().reloadConfig();
        // Five entries down to 2: the three least recently used go, leaving M4 and M5.
        cleanupTo(keys(materials[3], materials[4]));
        assertEquals("trimmed entries are still served from the shared tier", 3,
                cache.get(new Object[] { pk(materials[0]), pk(materials[3]), pk(materials[4]) }).size());
    }

    /**
     * Entries idle longer than keep.access go even below the threshold; above it, cold
     * entries with few hits go before older hot ones.
     */
    @Test
    public void cleanupDropsIdleThenColdEntries() throws InterruptedException {
        // 1000 times 0.8 is far above 3 entries, so only idleness removes anything; keep.access is
        // 1 second.
        cleanupSettings("1000", "0.8", "1", "100");
        Object[] materials = storedMaterials("M1", "M2", "M3");
        DataEntityCacheManager cache = new DataEntityCacheManager(materialType);
        cache.put(new Object[] { materials[0], materials[1] });
        // Past the 1-second keep.access, so M1 and M2 are idle while M3, put afterwards, is not.
        Thread.sleep(1100);
        cache.put(new Object[] { materials[2] });
        setting("basedata.localcache.cleanup.enable", "true");
        cleanupTo(keys(materials[2]));

        setting("basedata.localcache.cleanup.enable", "false");
        // Emptied so the second part starts with no entries.
        cache.removeByDt();
        // The target is now 6 times 0.5 = 3 of 5 entries; the 3-second keep.access is not reached,
        // and keep.hot is 4.
        cleanupSettings("6", "0.5", "3", "4");
        Object[] more = storedMaterials("N1", "N2", "N3", "N4", "N5");
        cache.put(new Object[] { more[0] });
        // The put plus three gets give N1 more hits than any other entry, so it counts as hot
        // although it is the oldest.
        for (int i = 0; i < 3; i++) {
            cache.get(new Object[] { pk(more[0]) });
        }
        Thread.sleep(10);
        cache.put(new Object[] { more[1], more[2] });
        // N2 and N3 become older than N4 and N5 but do not stay idle past 3 seconds.
        Thread.sleep(1100);
        cache.put(new Object[] { more[3], more[4] });
        setting("basedata.localcache.cleanup.enable", "true");
        // Two of five must go: the older cold entries N2 and N3 go, while the hot N1 stays.
        cleanupTo(keys(more[0], more[3], more[4]));
    }

    private static <T> T withAccount(String accountId, Supplier<T> action) {
        // The caller's account is put back in finally, so an exception in the action does not
        // leave the thread on the other account.
        String own = RequestContext.get().getAccountId();
        RequestContext.get().setAccountId(accountId);
        try {
            return action.get();
        } finally {
            RequestContext.get().setAccountId(own);
        }
    }
}
