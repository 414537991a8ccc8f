/*
 * Drives DataManager for the bill type directly, with writes inside a TX.required handle that the
 * test opens. Results are checked as table rows through rowCount or DB.query, and as objects
 * through read. Objects get their keys from ORM.setPrimaryKey before DataManager sees them; the
 * snapshot test repeats this after adding a row. A snapshot set marks an object as stored: it
 * appears only after a commit or commitSnapData, and a later save of that object updates rows
 * rather than inserting them. The last test changes the batch size through ConfigurationUtil and
 * puts the previous value back.
 */
package kd.bos.orm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.ISaveDataSet;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.datamanager.IDataManager;
import kd.bos.orm.datamanager.ReadWhere;
import kd.bos.orm.impl.DataManager;
import kd.bos.util.ConfigurationUtil;

/**
 * DataManager and DataManagerUtils used directly, in the caller's transaction, and the rules
 * they rest on.
 */
public class DataManagerTest extends OrmTestBase {

    /** A new bill with its keys (and its rows' keys) set, as DataManager expects them. */
    private static DynamicObject keyedBill(String billno, DynamicObject material, int entries) {
        DynamicObject bill = newBill(billno, material, entries);
        // Also needed again after rows are added, as in snapshotIsTakenOnlyOnCommit.
        ORM.create().setPrimaryKey(bill);
        return bill;
    }

    private static String billno(Object bill) {
        return ((DynamicObject) bill).getString("billno");
    }

    /** Save, read back whole, update and delete, each in a transaction the caller opens. */
    @Test
    public void dataManagerWritesAndReadsInCallersTransaction() {
        DynamicObject material = insertMaterial("M1", "Steel");
        DynamicObject bill = keyedBill("B1", material, 2);
        DataManager dm = new DataManager(billType);
        // Closing the handle without markRollback commits, and only then is the snapshot taken.
        try (TXHandle tx = TX.required("caller")) {
            dm.save(bill);
            assertNull("snapshot waits for the commit", bill.getDataEntityState().getPkSnapshotSet());
        }
        assertNotNull(bill.getDataEntityState().getPkSnapshotSet());

        DynamicObject read = (DynamicObject) dm.read(bill.getPkValue());
        assertEquals("B1", read.getString("billno"));
        assertEquals("remark of B1", read.getString("remark"));
        // compareTo ignores the scale, so 12.5 matches whatever scale the column returns.
        assertEquals(0, new BigDecimal("12.5").compareTo((BigDecimal) read.get("amount")));
        assertEquals(2, read.getDynamicObjectCollection("entry").size());
        assertEquals("note 2", read.getDynamicObjectCollection("entry").get(1)
                .getDynamicObjectCollection("subentry").get(0).getString("note"));

        read.set("qty", 20);
        // Removing entry 0 means the update must delete that entry row and the sub-entry under it.
        read.getDynamicObjectCollection("entry").remove(0);
        try (TXHandle tx = TX.required("caller")) {
            dm.update(new Object[] { read });
        }
        assertEquals(20, (int) DB.query(ROUTE, "SELECT fqty FROM t_fx_bill", null, rs -> {
            rs.next();
            return rs.getInt(1);
        }));
        // Two entry rows minus the removed one leave 1, and its sub-entry row went with it.
        assertEquals(1, rowCount("t_fx_billentry"));
        assertEquals(1, rowCount("t_fx_billsub"));

        try (TXHandle tx = TX.required("caller")) {
            // delete returns the number of bills removed: 1 for the one key.
            assertEquals(1, dm.delete(new Object[] { bill.getPkValue() }));
        }
        // The delete reaches every table the bill is stored in, including the remark table
        // t_fx_bill_a.
        for (String table : new String[] { "t_fx_bill", "t_fx_bill_a", "t_fx_bill_l", "t_fx_bill_mats",
                "t_fx_billentry", "t_fx_billsub" }) {
            assertEquals(table, 0, rowCount(table));
        }
    }

    /**
     * The caller's rollback undoes the save and the object stays new; a save with
     * commitSnapData=false writes but leaves it new too, until commitSnapData marks it stored.
     */
    @Test
    public void snapshotIsTakenOnlyOnCommit() {
        DataManager dm = new DataManager(billType);
        DynamicObject bill = keyedBill("B1", null, 1);
        // markRollback makes the closing handle roll back instead of commit.
        try (TXHandle tx = TX.required("caller")) {
            dm.save(bill);
            tx.markRollback();
        }
        assertEquals(0, rowCount("t_fx_bill"));
        // No commit took place, so the object is still new.
        assertNull(bill.getDataEntityState().getPkSnapshotSet());

        // With commitSnapData set to false the row is written, but no snapshot is taken.
        dm.save(new Object[] { bill }, false);
        assertEquals(1, rowCount("t_fx_bill"));
        assertNull(bill.getDataEntityState().getPkSnapshotSet());

        dm.commitSnapData(new Object[] { bill });
        assertNotNull(bill.getDataEntityState().getPkSnapshotSet());
        // commitSnapData also clears the dirty flag.
        assertFalse(bill.getDataEntityState().getDataEntityDirty());
        bill.set("billno", "B1x");
        bill.getDynamicObjectCollection("entry").addNew().set("seq", 2);
        // The added entry row has no key yet.
        ORM.create().setPrimaryKey(bill);
        // The object is now stored, so this save updates the main row and inserts only the new
        // entry: still 1 bill and 2 entry rows.
        dm.save(bill);
        assertEquals(1, rowCount("t_fx_bill"));
        assertEquals(2, rowCount("t_fx_billentry"));
        assertEquals("B1x", billno(dm.read(bill.getPkValue())));
    }

    /** A key select keeps the key order and drops missing keys; ReadWhere pages its keys. */
    @Test
    public void readsFollowKeysConditionsAndPaging() {
        List<Object> ids = new ArrayList<>();
        Object[] bills = new Object[4];
        for (int i = 0; i < 4; i++) {
            bills[i] = keyedBill("B" + (i + 1), null, 1);
            ids.add(((DynamicObject) bills[i]).getPkValue());
        }
        DataManager dm = new DataManager(billType);
        dm.save(bills);

        // Keys come back in the requested order, and the absent key 4242 is dropped.
        assertEquals(Arrays.asList(ids.get(3), ids.get(0)), dm.select(Arrays.asList(ids.get(3), 4242L, ids.get(0))));
        // A raw SQL condition on the column fbillno, not on the property name.
        assertEquals(ids, dm.select("fbillno LIKE 'B%'"));

        // fbillno > 'B1' keeps B2, B3 and B4, in that order.
        Object[] where = dm.read(new ReadWhere("fbillno > ?", new Object[] { "B1" }));
        assertEquals(3, where.length);
        assertEquals("B2", billno(where[0]));
        // The paging stays on the manager for every later read.
        dm.setStartRowIndex(1);
        dm.setPageSize(2);
        // Of B2, B3 and B4, one is skipped and two are taken.
        Object[] page = dm.read(new ReadWhere("fbillno > ?", new Object[] { "B1" }));
        assertEquals(Arrays.asList("B3", "B4"), Arrays.asList(billno(page[0]), billno(page[1])));
        // A ReadWhere over keys is paged as well: of B1 to B4, start 1 and size 2 give B2 and B3.
        page = dm.read(new ReadWhere(ids.toArray()));
        assertEquals(Arrays.asList("B2", "B3"), Arrays.asList(billno(page[0]), billno(page[1])));
    }

    /** An update of an object whose row is missing fails and writes nothing. */
    @Test
    public void updateOfMissingRowThrows() {
        DataManager dm = new DataManager(billType);
        DynamicObject stored = keyedBill("B1", null, 1);
        dm.save(stored);
        // B2 gets keys but is never saved, so its update finds no row.
        DynamicObject missing = keyedBill("B2", null, 1);
        stored.set("billno", "B1x");
        try {
            dm.update(new Object[] { stored, missing });
            fail("updated a missing row");
        } catch (KDException e) {
            assertEquals("bos.orm.update.notFound", e.getErrorCode().getCode());
        }
        // B1 is unchanged and B2 was not inserted, so the failed call wrote nothing, not even the
        // change made to stored.
        assertEquals("B1", billno(dm.read(stored.getPkValue())));
        assertEquals(1, rowCount("t_fx_bill"));
    }

    /**
     * getSaveDataSet plans a save without writing it: inserts for a new bill; for a stored one
     * that changed, the update of its main row and the delete of a removed entry row.
     */
    @Test
    public void saveDataSetPlansWithoutWriting() {
        DataManager dm = new DataManager(billType);
        DynamicObject bill = keyedBill("B1", null, 2);
        ISaveDataSet plan = dm.getSaveDataSet(new Object[] { bill }, true);
        RefObject<DbMetadataTable> main = new RefObject<>();
        RefObject<DbMetadataTable> entry = new RefObject<>();
        // An empty path names the root table, and a null error holder is accepted.
        assertTrue(dm.tryGetTableMaping("", main, null));
        assertTrue(dm.tryGetTableMaping("entry", entry, null));
        assertEquals(1, plan.getInsertRows(main.getValue()).size());
        // One insert per entry row; keyedBill gave B1 two.
        assertEquals(2, plan.getInsertRows(entry.getValue()).size());
        assertEquals(0, rowCount("t_fx_bill"));

        dm.save(bill);
        DynamicObject read = (DynamicObject) dm.read(bill.getPkValue());
        read.set("qty", 20);
        Object removed = read.getDynamicObjectCollection("entry").remove(0).getPkValue();
        // Planned from an object that was read and then changed: one main row to update, none to
        // insert, and the removed entry's key listed for deletion.
        plan = dm.getSaveDataSet(new Object[] { read }, true);
        assertEquals(1, plan.getUpdateRows(main.getValue()).size());
        assertTrue(plan.getInsertRows(main.getValue()).isEmpty());
        assertEquals(Arrays.asList(removed), plan.getDeleteOids(entry.getValue()));
        assertEquals(2, rowCount("t_fx_billentry"));
    }

    /** The table and column mappings follow the property paths; unknown paths give a message. */
    @Test
    public void mappingsFollowPropertyPaths() {
        DataManager dm = new DataManager(billType);
        RefObject<DbMetadataTable> table = new RefObject<>();
        RefObject<DbMetadataColumn> column = new RefObject<>();
        RefObject<String> error = new RefObject<>();
        assertTrue(dm.tryGetTableMaping("entry.subentry", table, error));
        assertEquals("t_fx_billsub", table.getValue().getName().toLowerCase());
        assertTrue(dm.tryGetColumnMaping("entry.qty", column, error));
        assertEquals("fqty", column.getValue().getName().toLowerCase());
        assertEquals("t_fx_billentry", column.getValue().getTable().getName().toLowerCase());
        assertTrue(dm.tryGetColumnMaping("remark", column, error));
        // remark is a root property, yet its column sits in t_fx_bill_a.
        assertEquals("t_fx_bill_a", column.getValue().getTable().getName().toLowerCase());
        assertFalse(dm.tryGetTableMaping("nosuch", table, error));
        // The failure message names the unknown path.
        assertTrue(error.getValue().contains("nosuch"));
        assertFalse(dm.tryGetColumnMaping("entry.nosuch", column, error));
        assertEquals("t_fx_bill", dm.getDataEntityTypeMap().getRootTable().getName().toLowerCase());
    }

    /**
     * DataManagerUtils.getDataManager gives a working manager; it rejects a null type, and the
     * batch size setting splits the statements without changing the result.
     */
    @Test
    public void dataManagerUtilsManagerUsesBatchSize() {
        try {
            DataManagerUtils.getDataManager(null);
            fail("null type accepted");
        } catch (ORMArgInvalidException expected) {
        }
        // Kept so that the finally block can put the earlier setting back.
        String old = System.getProperty("orm.datamanager.batchsize");
        ConfigurationUtil.set("orm.datamanager.batchsize", "2");
        try {
            assertEquals(2, DataManagerUtils.getBatchSize());
            IDataManager dm = DataManagerUtils.getDataManager(billType);
            Object[] bills = new Object[5];
            Object[] ids = new Object[5];
            for (int i = 0; i < 5; i++) {
                bills[i] = keyedBill("B" + (i + 1), null, 3);
                // Keys are filled in reverse, so ids[0] belongs to B5 and ids[4] to B1.
                ids[4 - i] = ((DynamicObject) bills[i]).getPkValue();
            }
            dm.save(bills);
            // 5 bills × 3 entries, with one sub-entry each, give 15 rows even with batches of 2.
            assertEquals(15, rowCount("t_fx_billsub"));
            // read returns objects in the order of the given keys: B5 first, B1 last.
            Object[] read = dm.read(ids);
            assertEquals(5, read.length);
            assertEquals("B5", billno(read[0]));
            assertEquals("B1", billno(read[4]));
            assertEquals(3, ((DynamicObject) read[4]).getDynamicObjectCollection("entry").size());
            assertEquals(5, dm.delete(ids));
        } finally {
            ConfigurationUtil.set("orm.datamanager.batchsize", old);
        }
    }
}
