/*
 * Checks that LoadLimit scopes and tenant settings refuse oversized reads, that OperateOption save
 * limits refuse oversized saves, how ORMUtil escapes LIKE values under its switches, and how
 * getDBType depends on the request context and the caller's transaction. assertRefused checks each
 * refusal by the code of the KDException it throws. Settings change only through setting, which
 * records the old value and clears ThreadCache so the new one is read at once. restoreSettings
 * puts the values back and drops any LoadLimit still registered.
 */
package kd.bos.orm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.orm.dataentity.LoadLimit;
import kd.bos.orm.dataentity.LoadLimitContext;
import kd.bos.orm.impl.DataManager;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.DBType;
import kd.bos.util.ConfigurationUtil;

/**
 * Load and save limits; LIKE escaping and the database type.
 */
public class LimitAndEscapeTest extends OrmTestBase {

    /**
     * First value seen for each changed key, read from System.getProperty.
     */
    private final Map<String, String> savedSettings = new HashMap<>();

    @After
    public void restoreSettings() {
        for (Map.Entry<String, String> e : savedSettings.entrySet()) {
            ConfigurationUtil.set(e.getKey(), e.getValue());
        }
        // Cleared after restoring, so setting values cached during the test do not carry into the
        // next one.
        ThreadCache.clear();
        // Drops any limit still registered on the thread, since clearAll removes even open limits.
        LoadLimit.clearAll();
    }

    private void setting(String key, String value) {
        if (!savedSettings.containsKey(key)) {
            savedSettings.put(key, System.getProperty(key));
        }
        ConfigurationUtil.set(key, value);
        // Cleared after every change, so a value already cached on this thread does not hide the
        // new one.
        ThreadCache.clear();
    }

    /** Two stored bills: B1 with 2 entry rows (2 sub-entry rows), B2 with 1 (1). Their keys. */
    private static List<Object> storeBills() {
        // The tests take ids.get(0) as B1 and ids.get(1) as B2.
        return ORM.create().insert(Arrays.asList(newBill("B1", null, 2), newBill("B2", null, 1)));
    }

    private static void assertRefused(String code, Runnable action) {
        try {
            action.run();
            // fail throws an AssertionError, not a KDException, so it is not caught below and an
            // accepted action fails the test.
            fail("not refused: " + code);
        } catch (KDException e) {
            // A KDException with another code also fails the test here.
            assertEquals(code, e.getErrorCode().getCode());
        }
    }

    private static OperateOption option(String name, String value) {
        OperateOption option = OperateOption.create();
        // The limit travels as a string variable of the option.
        option.setVariableValue(name, value);
        return option;
    }

    /**
     * Within LoadLimit.limit, loading more bills or entry rows than allowed is refused; once
     * closed, it is not. A save limit set through OperateOption refuses an oversized bill, and
     * nothing of it is written.
     */
    @Test
    public void limitsRefuseOversizedLoadsAndSaves() {
        List<Object> ids = storeBills();
        ORM orm = ORM.create();
        // At most one bill and no row or cell limit: two ids are refused, and one is accepted.
        try (LoadLimitContext limit = LoadLimit.limit(1, null, null)) {
            assertRefused("bos.load.bills.limit", () -> orm.getByIds(BILL, ids));
            assertEquals(1, orm.getByIds(BILL, ids.subList(0, 1)).size());
        }
        // A row limit of 5: both bills together are refused, while B1 alone passes.
        try (LoadLimitContext limit = LoadLimit.limit(null, 5, null)) {
            assertRefused("bos.load.rows.limit", () -> orm.getByIds(BILL, ids));
            assertEquals(1, orm.getByIds(BILL, ids.subList(0, 1)).size());
        }
        // Both scopes are closed, so no limit is left.
        assertEquals(2, orm.getByIds(BILL, ids).size());

        DataManager dm = new DataManager(billType);
        dm.setOption(option("bos.save.rows.limit", "5"));
        DynamicObject big = newBill("B3", null, 2);
        ORM.create().setPrimaryKey(big);
        // B3 has a locale row, a multi-select row, 2 entry rows and 2 sub-entry rows: 6 rows, over
        // 5. The refused save leaves t_fx_bill at the 2 stored bills.
        assertRefused("bos.save.rows.limit", () -> dm.save(big));
        assertEquals(2, rowCount("t_fx_bill"));
        DynamicObject small = newBill("B4", null, 1);
        ORM.create().setPrimaryKey(small);
        // B4 has 1 + 1 + 1 + 1 = 4 rows, within 5, so the count rises to 3.
        dm.save(small);
        assertEquals(3, rowCount("t_fx_bill"));
    }

    /**
     * An inner limit hides the outer one until closed; the stricter of the thread's
     * and the tenant's row limit wins; the cell limit counts rows times columns; clearAll drops
     * even open limits.
     */
    @Test
    public void loadLimitsNestAndCombine() {
        List<Object> ids = storeBills();
        DataManager dm = new DataManager(billType);
        try (LoadLimitContext outer = LoadLimit.limit(null, 100, null)) {
            try (LoadLimitContext inner = LoadLimit.limit(null, 1, null)) {
                // The inner limit of 1 row is the one in force, so B2 (1 entry row and 1 sub-entry
                // row) is refused although 100 would allow it.
                assertRefused("bos.load.rows.limit", () -> dm.read(ids.get(1)));
            }
            // With the inner scope closed, the outer 100 applies again and both bills load.
            assertEquals(2, dm.read(ids).length);

            // The tenant's 3 is stricter than the thread's 100, so B1's 4 rows (2 entry rows and 2
            // sub-entry rows) are refused.
            setting("bos.load.rows.limit", "3");
            assertRefused("bos.load.rows.limit", () -> dm.read(ids.get(0)));
            // A thread limit of 0 does not lift the tenant's 3, so B1 is still refused.
            try (LoadLimitContext none = LoadLimit.limit(null, 0, null)) {
                assertRefused("bos.load.rows.limit", () -> dm.read(ids.get(0)));
            }
            // B2's 2 rows are within 3.
            assertEquals(1, dm.read(new Object[] { ids.get(1) }).length);
            // Reset to null inside the outer scope, so the cell tests below run without a tenant
            // row limit.
            setting("bos.load.rows.limit", null);
        }
        // B1 loads 2 entry rows of 5 columns and 2 sub-entry rows of 3 columns: 16 cells.
        try (LoadLimitContext cells = LoadLimit.limit(null, null, 15)) {
            // 15 is one below B1's 16 cells, so the read is refused, while 16 below is just
            // enough.
            assertRefused("bos.load.cells.limit", () -> dm.read(ids.get(0)));
        }
        try (LoadLimitContext cells = LoadLimit.limit(null, null, 16)) {
            assertEquals(1, dm.read(new Object[] { ids.get(0) }).length);
        }
        try (LoadLimitContext bills = LoadLimit.limit(1, 1, 1)) {
            // clearAll removes the open limits of 1, 1 and 1, so both bills load inside that
            // scope.
            LoadLimit.clearAll();
            assertEquals(2, dm.read(ids).length);
        }
        // Closing the scope after clearAll leaves no bill limit behind.
        assertFalse(LoadLimit.getMaxBill().isPresent());
    }

    /**
     * The save limits add up all rows of a bill's collections; cells count rows times
     * columns; a limit of 0 or of 1000000000 and more is no limit.
     */
    @Test
    public void saveLimitsCountAllCollectionRows() {
        DataManager dm = new DataManager(billType);
        List<DynamicObject> bills = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Each bill has 1 entry row, which makes 4 rows counted by the save limit.
            DynamicObject bill = newBill("B" + i, null, 1);
            ORM.create().setPrimaryKey(bill);
            bills.add(bill);
        }
        // One bill: a locale row, a multi-select row, an entry row and a sub-entry row.
        dm.setOption(option("bos.save.rows.limit", "4"));
        // Two bills of 4 rows each pass a limit of 4, since the rows are counted per bill.
        dm.save(new Object[] { bills.get(0), bills.get(1) });

        // The new option replaces the earlier one, so only the cell limit of 10 is in force, and
        // bills.get(2) has more cells than that.
        dm.setOption(option("bos.save.cells.limit", "10"));
        assertRefused("bos.save.cells.limit", () -> dm.save(bills.get(2)));
        // 1000000000 counts as no limit, and the new option drops the cell limit of 10, so this
        // save passes.
        dm.setOption(option("bos.save.rows.limit", "1000000000"));
        dm.save(bills.get(2));
        // A cell limit of 0 is no limit either; after the two saves above, the table holds 4
        // bills.
        dm.setOption(option("bos.save.cells.limit", "0"));
        dm.save(bills.get(3));
        assertEquals(4, rowCount("t_fx_bill"));
    }

    /** On PostgreSQL, values escaped by escapeChars match literally in a LIKE filter. */
    @Test
    public void escapedLikeValuesMatchLiterally() {
        // The escapes checked below are the PostgreSQL ones, so the test first asserts that
        // database type.
        assertEquals(DBType.Postgres, ORMUtil.getDBType("fx"));
        ORM orm = ORM.create();
        for (String billno : new String[] { "A%1", "AB1", "A_2", "A\\3" }) {
            orm.insert(newBill(billno, null, 0));
        }
        // Unescaped, _ and % are wildcards: A_% matches all four numbers.
        assertEquals(4, billnosLike("A_%").size());
        // Escaped, % is literal, and only A%1 starts with A%.
        assertEquals(Arrays.asList("A%1"), billnosLike(ORMUtil.escapeChars("A%", billType) + "%"));
        assertEquals(Arrays.asList("A_2"), billnosLike(ORMUtil.escapeChars("A_", billType) + "%"));
        // The escape character itself is escaped, so only the number with a backslash after A
        // matches.
        assertEquals(Arrays.asList("A\\3"), billnosLike(ORMUtil.escapeChars("A\\", billType) + "%"));
    }

    private static List<String> billnosLike(String pattern) {
        List<String> billnos = new ArrayList<>();
        for (DynamicObject bill : ORM.create().query(BILL, "billno",
                new QFilter("billno", "like", pattern).toArray(), "billno")) {
            billnos.add(bill.getString("billno"));
        }
        return billnos;
    }

    /**
     * escapeSpecialChar acts only when the global switch or the hint asks for it, only
     * for "like", and keeps the first and last character; orm.escape.chars adds characters.
     */
    @Test
    public void escapersFollowTheirSwitches() {
        ORMHint hint = new ORMHint();
        // Without the switch or the hint, the value comes back unchanged.
        assertEquals("%a%b_c%", ORMUtil.escapeSpecialChar(billType, "%a%b_c%", hint));
        hint.setEscapeSpecialChar(true);
        // With the hint, the inner % and _ get a backslash, while the first and last % stay
        // wildcards.
        assertEquals("%a\\%b\\_c%", ORMUtil.escapeSpecialChar(billType, "%a%b_c%", hint));
        // The overload without a hint does not see the hint's setting.
        assertEquals("%a%b_c%", ORMUtil.escapeSpecialChar(billType, "%a%b_c%"));

        // With the global switch on, isEffective turns true for the type and the overload without
        // a hint escapes too.
        setting("orm.opt.support.special.char", "true");
        assertTrue(ORMUtil.isEffective(billType));
        assertEquals("%a\\%b\\_c%", ORMUtil.escapeSpecialChar(billType, "%a%b_c%"));
        List<Object> params = new ArrayList<>(Arrays.asList("x_y", "%x_y%"));
        // Operator = leaves the parameters alone, even with the switch on.
        ORMUtil.escapeSpecialChar("=", billType, params, 0, null);
        assertEquals(Arrays.asList("x_y", "%x_y%"), params);
        // With LIKE only the parameter at index 1 is escaped, so index 0 stays x_y; its inner _
        // gets a backslash and its edge % stay.
        ORMUtil.escapeSpecialChar("LIKE", billType, params, 1, null);
        assertEquals(Arrays.asList("x_y", "%x\\_y%"), params);

        // [ and # join the characters that escapeChars escapes, alongside _ and %.
        setting("orm.escape.chars", "[,#");
        // escapeChars escapes every listed character, the last % included, whereas
        // escapeSpecialChar keeps the first and last character.
        assertEquals("a\\[b\\#c\\_d\\%", ORMUtil.escapeChars("a[b#c_d%", billType));
    }

    /**
     * getDBType needs a request context; inside the caller's transaction it uses that
     * transaction and leaves it open.
     */
    @Test
    public void dbTypeNeedsContextAndKeepsCallersTransaction() {
        RequestContext rc = RequestContext.get();
        // The context is cleared to show that getDBType fails without one; finally restores it for
        // the rest of this test and for later tests.
        RequestContext.set(null);
        try {
            ORMUtil.getDBType("fx");
            fail("no request context");
        } catch (KDException e) {
            // The KDException carries an IllegalThreadStateException as its cause.
            assertTrue(e.getCause() instanceof IllegalThreadStateException);
        } finally {
            RequestContext.set(rc);
        }
        rc.setAccountId("dbtype" + System.nanoTime());
        try (TXHandle tx = TX.required("caller")) {
            assertEquals(DBType.Postgres, ORMUtil.getDBType("fx"));
            // An insert on the caller's transaction after getDBType; TX.inTX is still true, so
            // getDBType left that transaction open.
            DB.execute(ROUTE, "INSERT INTO t_fx_unit (fid, fnumber) VALUES (?, ?)", new Object[] { 1L, "U1" });
            assertTrue(TX.inTX());
        }
        // The row is there after the handle closes, so the transaction that getDBType joined was
        // completed by its owner.
        assertEquals(1, rowCount("t_fx_unit"));
    }
}
