/*
 * Exercises the write side of an ORM session on the bill and material tables: insert, the
 * deprecated save, update with and without a loaded snapshot, and delete by object, by keys or by
 * filter. Each test builds its own rows and writes them, then checks the result by reading back
 * through the session or by counting and querying table rows with DB on the test route. The
 * expected counts show how one bill spreads over its main table, its _a and _l tables, the
 * multi-select table, and the entry and sub-entry tables.
 */
package kd.bos.orm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

/**
 * Insert, update and delete, and the rules they rest on.
 */
public class WriteTest extends OrmTestBase {

    /** A bill and all its rows go to their tables; the keys come back in input order. */
    @Test
    public void insertWritesEveryTableAndReturnsKeysInOrder() {
        DynamicObject material = insertMaterial("M1", "Steel");
        DynamicObject b1 = newBill("B1", material, 2);
        DynamicObject b2 = newBill("B2", material, 1);

        // Keys come back in the order of the input list and equal the keys the objects themselves
        // now hold.
        List<Object> ids = ORM.create().insert(Arrays.asList(b1, b2));

        assertEquals(Arrays.asList(b1.getPkValue(), b2.getPkValue()), ids);
        // Bills with 2 and 1 entry rows give 3 entry rows, and each entry row is expected to have
        // one sub-entry row, hence 3 there too; t_fx_material_l holds the two locale rows of M1.
        assertEquals(2, rowCount("t_fx_bill"));
        assertEquals(2, rowCount("t_fx_bill_a"));
        assertEquals(2, rowCount("t_fx_bill_l"));
        assertEquals(2, rowCount("t_fx_bill_mats"));
        assertEquals(3, rowCount("t_fx_billentry"));
        assertEquals(3, rowCount("t_fx_billsub"));
        assertEquals(2, rowCount("t_fx_material_l"));
        // One row joined from the main table, the _a table that holds remark, and the entry table,
        // with the entry row picked by fseq = 2.
        String row = DB.query(ROUTE, "SELECT b.fbillno, b.fqty, b.famount, b.faudited, b.fmaterialid, b.fitemtype,"
                + " a.fremark, e.fqty FROM t_fx_bill b JOIN t_fx_bill_a a ON a.fid = b.fid"
                + " JOIN t_fx_billentry e ON e.fid = b.fid WHERE b.fid = ? AND e.fseq = 2", new Object[] { ids.get(0) },
                rs -> {
                    rs.next();
                    // stripTrailingZeros turns a stored 12.50 into 12.5, so the text comparison
                    // does not depend on column scale.
                    return rs.getString(1) + "|" + rs.getInt(2) + "|" + rs.getBigDecimal(3).stripTrailingZeros() + "|"
                            + rs.getString(4) + "|" + rs.getLong(5) + "|" + rs.getString(6) + "|" + rs.getString(7)
                            + "|" + rs.getBigDecimal(8).stripTrailingZeros();
                });
        // faudited reads back as 1, and fitemtype holds the material entity name, so the type of
        // the item is stored as text beside its key.
        assertEquals("B1|10|12.5|1|" + material.getPkValue() + "|fx_material|remark of B1|2", row);
    }

    /** An object that is already stored cannot be inserted again. */
    @Test
    public void insertOfStoredObjectThrows() {
        DynamicObject bill = newBill("B1", null, 1);
        ORM orm = ORM.create();
        orm.insert(bill);
        try {
            // The second insert throws IllegalArgumentException and writes nothing, so only one
            // bill row remains.
            orm.insert(bill);
            fail("inserted twice");
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(1, rowCount("t_fx_bill"));
    }

    /** The deprecated save: a stored object is updated, a new one inserted. */
    @Test
    public void saveUpdatesStoredAndInsertsNew() {
        ORM orm = ORM.create();
        DynamicObject bill = newBill("B1", null, 2);
        orm.save(bill);
        bill.set("billno", "B1x");
        bill.getDynamicObjectCollection("entry").remove(0);
        // The first save inserted; this one sees bill as stored, renames it and deletes its first
        // entry row, and inserts B2 with one row: 2 bills and 1 + 1 entry rows.
        orm.save(Arrays.asList(bill, newBill("B2", null, 1)));
        assertEquals(2, rowCount("t_fx_bill"));
        assertEquals(2, rowCount("t_fx_billentry"));
        assertEquals(1, (int) DB.query(ROUTE, "SELECT count(*) FROM t_fx_bill WHERE fbillno = 'B1x'", null, rs -> {
            rs.next();
            return rs.getInt(1);
        }));
    }

    /** An object without snapshot carries only its changed values onto the stored bill. */
    @Test
    public void updateWithoutSnapshotMergesChangedValues() {
        ORM orm = ORM.create();
        DynamicObject material = insertMaterial("M1", "Steel");
        Object id = orm.insert(newBill("B1", material, 2));

        // A new object with a known key and no snapshot: only the fields set on it are written.
        DynamicObject change = orm.newDynamicObject(BILL, id);
        change.set("billno", "B1x");
        change.set("remark", "changed");
        assertTrue(orm.update(change));

        DynamicObject stored = orm.getById(BILL, id);
        assertEquals("B1x", stored.get("billno"));
        assertEquals("changed", stored.get("remark"));
        // Values not set on change, such as amount, the entries and the material, keep what was
        // stored.
        assertEquals(0, new BigDecimal("12.5").compareTo((BigDecimal) stored.get("amount")));
        assertEquals(2, stored.getDynamicObjectCollection("entry").size());
        assertEquals(material.getPkValue(), stored.getDynamicObject("material").getPkValue());
    }

    /** A loaded bill saves its changed, removed and added entry rows. */
    @Test
    public void updateOfLoadedObjectWritesEntryChanges() {
        ORM orm = ORM.create();
        Object id = orm.insert(newBill("B1", null, 2));

        DynamicObject bill = orm.getById(BILL, id);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
        entries.get(0).set("qty", new BigDecimal("7"));
        entries.remove(1);
        DynamicObject added = entries.addNew();
        added.set("seq", 3);
        added.getDynamicObjectCollection("subentry").addNew().set("note", "added");
        // The loaded bill tracks its rows: the changed row is updated, the removed row is deleted
        // with its sub-entry, and the added row is inserted with its own sub-entry.
        assertTrue(orm.update(bill));

        DynamicObjectCollection stored = orm.getById(BILL, id).getDynamicObjectCollection("entry");
        assertEquals(2, stored.size());
        assertEquals(0, new BigDecimal("7").compareTo((BigDecimal) stored.get(0).get("qty")));
        assertEquals("added", stored.get(1).getDynamicObjectCollection("subentry").get(0).getString("note"));
        // Two sub-entry rows remain, the kept row's original one and the added one; the removed
        // row's sub-entry is gone.
        assertEquals(2, rowCount("t_fx_billsub"));
    }

    /** A row that does not exist is skipped and not counted. */
    @Test
    public void updateOfMissingRowIsNotCounted() {
        ORM orm = ORM.create();
        Object id = orm.insert(newBill("B1", null, 0));
        DynamicObject missing = orm.newDynamicObject(BILL, 4242L);
        missing.set("billno", "ghost");
        DynamicObject present = orm.newDynamicObject(BILL, id);
        present.set("billno", "B1x");

        // Updating one object gives false when no row has its key; the array form returns how many
        // it wrote, 1 of 2.
        assertFalse(orm.update(missing));
        assertEquals(1, orm.update(new DynamicObject[] { missing, present }));
        assertEquals(1, rowCount("t_fx_bill"));
    }

    /** A saved bill leaves the pending changes of the materials it refers to for their own update. */
    @Test
    public void saveKeepsPendingChangesOfReferencedObjects() {
        ORM orm = ORM.create();
        // Loaded through the session so they carry a snapshot; their number changes are still
        // pending when the bill is inserted.
        DynamicObject m1 = orm.getById(MATERIAL, insertMaterial("M1", "Steel").getPkValue());
        DynamicObject m2 = orm.getById(MATERIAL, insertMaterial("M2", "Wood").getPkValue());
        m1.set("number", "M1x");
        m2.set("number", "M2x");
        DynamicObject bill = newBill("B1", m1, 0);
        bill.getDynamicObjectCollection("mats").addNew().set("fbasedataid", m2);
        orm.insert(bill);

        // Inserting the bill must neither write nor clear the materials' changes, since this
        // update still writes both.
        assertEquals(2, orm.update(new DynamicObject[] { m1, m2 }));
        // rowCount is given the table name with a WHERE clause appended, which matches M1x and
        // M2x.
        assertEquals(2, rowCount("t_fx_material WHERE fnumber LIKE 'M_x'"));
    }

    /** Deleting by object and by keys removes the bills with all their rows and counts them. */
    @Test
    public void deleteRemovesBillsWithAllRows() {
        ORM orm = ORM.create();
        DynamicObject material = insertMaterial("M1", "Steel");
        DynamicObject b1 = newBill("B1", material, 2);
        List<Object> ids = orm.insert(Arrays.asList(b1, newBill("B2", material, 1), newBill("B3", material, 1)));

        assertTrue(orm.delete(b1));
        // The unknown key is skipped, and the count is of bills actually deleted.
        assertEquals(1, orm.delete(BILL, new Object[] { ids.get(1), 4242L }));

        assertEquals(1, rowCount("t_fx_bill"));
        assertEquals(1, rowCount("t_fx_bill_a"));
        assertEquals(1, rowCount("t_fx_bill_l"));
        assertEquals(1, rowCount("t_fx_bill_mats"));
        assertEquals(1, rowCount("t_fx_billentry"));
        assertEquals(1, rowCount("t_fx_billsub"));
        // The material that the deleted bills referred to stays.
        assertEquals(1, rowCount("t_fx_material"));
    }

    /** Deleting by filter removes the matching bills only. */
    @Test
    public void deleteByFilterRemovesMatchingBills() {
        ORM orm = ORM.create();
        orm.insert(Arrays.asList(newBill("B1", null, 1), newBill("B2", null, 1), newBill("B3", null, 1)));
        // in takes an array here as well as a list; two bills go with their sub-entries, leaving
        // only B2's one.
        assertEquals(2, orm.delete(BILL, new QFilter("billno", "in", new Object[] { "B1", "B3" }).toArray()));
        assertEquals(1, rowCount("t_fx_bill"));
        assertEquals(1, rowCount("t_fx_billsub"));
        assertEquals(0, orm.delete(BILL, new QFilter("billno", "=", "B9").toArray()));
    }

    /** An empty key list or a null object deletes nothing. */
    @Test
    public void deleteOfNothingReturnsZero() {
        ORM orm = ORM.create();
        orm.insert(newBill("B1", null, 1));
        // Nothing to delete gives 0 or false without an error, and the stored bill stays.
        assertEquals(0, orm.delete(BILL, new ArrayList<>()));
        assertFalse(orm.delete((DynamicObject) null));
        assertEquals(1, rowCount("t_fx_bill"));
    }
}
