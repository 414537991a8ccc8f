/*
 * Reads the three bills stored before each test back through one ORM session, in every read form
 * the session offers: existence checks, whole objects by key or by filter, flat objects of
 * selected fields, OQL text with positional parameters, a DataSet, the generated SQL, and a filter
 * serialized and read back. The @Before method inserts the materials first, since the bills refer
 * to them, then inserts all three bills in one call and keeps the keys it returns. The helper
 * billnos turns a result collection into its bill numbers, so that order can be compared as a
 * plain list.
 */
package kd.bos.orm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlTreeNode;

/**
 * Existence tests, whole objects by key and filter, flat objects and OQL text queries.
 * Each test reads three stored bills: B1 (2 entry rows), B2 and B3 (1 row each); B1 and B2 refer
 * to material M1, B3 to M2.
 */
public class ReadTest extends OrmTestBase {

    /**
     * One session for a test's reads, created anew before every test so nothing carries over from
     * the last one.
     */
    private ORM orm;
    private DynamicObject m1;
    /**
     * Keys in the order of the list given to insert, so index 0, 1 and 2 are B1, B2 and B3; the
     * tests rely on that order.
     */
    private List<Object> ids;

    @Before
    public void insertBills() {
        orm = ORM.create();
        m1 = insertMaterial("M1", "Steel");
        DynamicObject m2 = insertMaterial("M2", "Wood");
        // B3 is built apart so its qty can be set to 30 before the insert; the qty filters below
        // (> 20, < 20, > 25) single it out by that value, while B1 is expected to hold 10.
        DynamicObject b3 = newBill("B3", m2, 1);
        b3.set("qty", 30);
        ids = orm.insert(Arrays.asList(newBill("B1", m1, 2), newBill("B2", m1, 1), b3));
    }

    /** Existence by key and by filter. */
    @Test
    public void existsByKeyAndFilter() {
        assertTrue(orm.exists(BILL, ids.get(1)));
        // 4242 is used throughout as a key expected not to exist among the stored bills.
        assertFalse(orm.exists(BILL, 4242L));
        // A filter can follow the material reference by path; only B3 refers to M2, and one match
        // is enough for true.
        assertTrue(orm.exists(BILL, new QFilter("material.number", "=", "M2").toArray()));
        assertFalse(orm.exists(BILL, new QFilter("billno", "=", "B9").toArray()));
    }

    /** Whole objects by key, with every value, locale row, entry, sub-entry and loaded reference. */
    @Test
    public void getByIdLoadsWholeBill() {
        DynamicObject bill = orm.getById(BILL, ids.get(0));
        assertEquals("B1", bill.get("billno"));
        assertEquals("Bill B1", bill.get("name"));
        assertEquals(10, bill.get("qty"));
        // compareTo rather than equals, because BigDecimal.equals also compares scale, so 12.5 and
        // 12.50 would differ.
        assertEquals(0, new BigDecimal("12.5").compareTo((BigDecimal) bill.get("amount")));
        assertEquals(1700000000000L, ((Date) bill.get("billdate")).getTime());
        assertEquals(Boolean.TRUE, bill.get("audited"));
        assertEquals("remark of B1", bill.get("remark"));
        // The bill's locale rows sit in its multilanguagetext collection; the first one is
        // expected to carry the English name.
        assertEquals("Bill B1 EN", bill.getDynamicObjectCollection("multilanguagetext").get(0).get("name"));

        DynamicObject material = bill.getDynamicObject("material");
        assertEquals("M1", material.get("number"));
        assertEquals("Steel", material.get("name"));
        // The referenced material comes loaded with its own locale rows, two of them here.
        assertEquals(2, material.getDynamicObjectCollection("multilanguagetext").size());
        assertEquals("M1", bill.getDynamicObject("item").get("number"));
        // mats is a collection of rows whose fbasedataid holds the referenced material, so a
        // multi-select reference is read one level down.
        assertEquals("M1", bill.getDynamicObjectCollection("mats").get(0).getDynamicObject("fbasedataid").get("number"));

        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
        assertEquals(2, entries.size());
        assertEquals(2, entries.get(1).get("seq"));
        assertEquals("Steel", entries.get(1).getDynamicObject("material").get("name"));
        assertEquals("note 2", entries.get(1).getDynamicObjectCollection("subentry").get(0).get("note"));
    }

    /** Several keys give the bills in the order of the keys; unknown keys give nothing. */
    @Test
    public void getByIdsFollowsKeyOrder() {
        // The unknown key sits between the two real ones, and the result holds only B3 then B1:
        // order follows the key list, with unknown keys dropped.
        DynamicObjectCollection bills = orm.getByIds(BILL, Arrays.asList(ids.get(2), 4242L, ids.get(0)));
        assertEquals(Arrays.asList("B3", "B1"), billnos(bills));
        assertNull(orm.getById(BILL, 4242L));
    }

    /** Whole objects by filter, ordered and cut to top, with entries and references loaded. */
    @Test
    public void getByFilterLoadsMatchingBillsInOrder() {
        // Every bill matches the amount filter; ordering by billno desc gives B3, B2, B1, and the
        // top of 2 cuts off B1.
        DynamicObjectCollection bills = orm.getByFilter(BILL,
                new QFilter("amount", "=", new BigDecimal("12.5")).toArray(), "billno desc", 2);
        assertEquals(Arrays.asList("B3", "B2"), billnos(bills));
        assertEquals("Wood", bills.get(0).getDynamicObject("material").get("name"));
        assertEquals("note 1", bills.get(0).getDynamicObjectCollection("entry").get(0)
                .getDynamicObjectCollection("subentry").get(0).get("note"));
    }

    /** With a filter on entry rows each bill counts once toward the top. */
    @Test
    public void getByFilterOnEntryRowsTopsDistinctBills() {
        // B1 has two entry rows, so counting rows would fill the top with B1 twice; the expected
        // B1, B2 shows that top counts bills.
        assertEquals(Arrays.asList("B1", "B2"),
                billnos(orm.getByFilter(BILL, new QFilter("entry.seq", ">", 0).toArray(), "billno", 2)));
    }

    /** Selected fields, across a reference and into entry rows, one object per bill. */
    @Test
    public void queryGivesFlatObjectsOfSelectedFields() {
        // Entry fields come back as a collection under entry and reference fields as a nested
        // object under material, still one object per bill; B1 has 2 entry rows.
        DynamicObjectCollection bills = orm.query(BILL, "billno, qty, material.number, entry.seq",
                new QFilter("material.number", "=", "M1").toArray(), "billno");
        assertEquals(Arrays.asList("B1", "B2"), billnos(bills));
        assertEquals(10, bills.get(0).get("qty"));
        assertEquals("M1", bills.get(0).getDynamicObject("material").get("number"));
        assertEquals(2, bills.get(0).getDynamicObjectCollection("entry").size());

        DynamicObject one = orm.queryOne(BILL, "billno", new QFilter("qty", ">", 20).toArray());
        assertEquals("B3", one.get("billno"));
        // No match gives null rather than an exception.
        assertNull(orm.queryOne(BILL, "billno", new QFilter("qty", ">", 99).toArray()));
        // A null filter array reads every bill: three.
        assertEquals(3, orm.query(BILL, (QFilter[]) null).size());
    }

    /** OQL text with parameters, as objects, one object, a DataSet and the SQL. */
    @Test
    public void oqlQueriesTakeParameters() {
        // The ? is bound from the array by position: with 20, B3 (qty 30) is left out, and desc
        // order gives B2 before B1.
        DynamicObjectCollection bills = orm.query("select billno, qty from fx_bill where qty < ? order by billno desc",
                new Object[] { 20 });
        assertEquals(Arrays.asList("B2", "B1"), billnos(bills));
        assertEquals("B3", orm.queryOne("select billno from fx_bill where billno = ?", new Object[] { "B3" })
                .get("billno"));
        // a HAVING keeps only the groups it holds for; its parameters come before those of WHERE
        assertEquals(Arrays.asList("B3"), billnos(orm.query(
                "select billno from fx_bill where qty > ? group by billno having sum(qty) > ? order by billno",
                new Object[] { 25, 0 })));
        // Without WHERE, the one parameter goes to HAVING; only B3 sums above 25.
        assertEquals("B3", orm.queryOne("select billno from fx_bill group by billno having sum(qty) > ? order by billno",
                new Object[] { 25 }).get("billno"));

        List<String> seen = new ArrayList<>();
        // The first argument is the algo key that names the set; try-with-resources closes the
        // DataSet even if a read fails, and the reference path material.name is also the column
        // name in each row.
        try (DataSet ds = orm.queryDataSet("fx.oql",
                "select billno, material.name from fx_bill where material.number = ? order by billno",
                new Object[] { "M1" })) {
            for (Row row : ds) {
                seen.add(row.getString("billno") + "/" + row.getString("material.name"));
            }
        }
        assertEquals(Arrays.asList("B1/Steel", "B2/Steel"), seen);

        // The SQL names the bill's table t_fx_bill and keeps the parameter values in their order
        // for binding.
        SqlTreeNode sql = orm.getQuerySql("select billno from fx_bill where billno = ?", new Object[] { "B1" });
        assertTrue(sql.getRequest().getSql().toLowerCase().contains("t_fx_bill"));
        assertEquals(Arrays.asList("B1"), Arrays.asList(sql.getRequest().getParams()));
    }

    /** QFilter.toSerializedString reads back through SecureObjectInputStream, which refuses listed classes. */
    @Test
    public void serializedFilterReadsBackAndRefusesBlacklistedValues() throws Exception {
        QFilter filter = new QFilter("billno", "in", Arrays.asList("B1", "B2")).or(new QFilter("qty", ">", 20));
        QFilter back = QFilter.fromSerializedString(filter.toSerializedString());
        // Equal toString after the round trip shows that the fields, operators, values and the
        // or-branch all came back.
        assertEquals(filter.toString(), back.toString());
        // The read-back filter matches B1 and B2 by the in list and B3 by qty > 20, so it still
        // selects all three bills.
        assertEquals(3, orm.query("fx_bill", "billno", back.toArray()).size());

        // MarshalledObject is Serializable, so writing succeeds; the refusal comes only on
        // reading, as a SecurityException whose message names the class.
        QFilter listed = new QFilter("billno", "=", new java.rmi.MarshalledObject<>("B1"));
        try {
            QFilter.fromSerializedString(listed.toSerializedString());
            fail("a listed class must be refused");
        } catch (SecurityException expected) {
            assertTrue(expected.getMessage().contains("java.rmi.MarshalledObject"));
        }
    }

    /**
     * Bill numbers in collection order, read with getString from each object.
     */
    private static List<String> billnos(DynamicObjectCollection bills) {
        List<String> nos = new ArrayList<>();
        for (DynamicObject bill : bills) {
            nos.add(bill.getString("billno"));
        }
        return nos;
    }
}
