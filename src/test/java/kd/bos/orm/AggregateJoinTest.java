/*
 * Checks ORM.aggregate with sum and count, both as one Object[] and grouped into a DataSet. It
 * covers the SQL path and, with the switches turned off, the in-memory path. It also checks
 * two-entity joins through queryJoinDataSet and queryJoinCount. Before each test, insertFourBills
 * stores the four bills again. Any configuration key a test changes is set back in a finally
 * block. Rows are compared as pipe-joined strings built by DataSetQueryTest.rows, and they are
 * sorted first wherever grouping gives no fixed order.
 */
package kd.bos.orm;

import static kd.bos.orm.DataSetQueryTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ConfigurationUtil;

/**
 * Aggregates and join queries. The bills are those of {@link DataSetQueryTest}: B1 (M1,
 * qty 10, entry qty 1+2), B2 (M2, 20, 1), B3 (M1, 30, 1+2+3), B4 (M2, 40, 1).
 * <p>
 * {@code ORM.aggregate} is called as the implementation reads it: (algoKey, entityName, ...),
 * not (entityName, aggrateField, ...) as the interface names the first two parameters.
 */
public class AggregateJoinTest extends OrmTestBase {

    /**
     * Algorithm key passed first to every aggregate and join call here.
     */
    private static final String ALGO = "fx.aggregate";

    /**
     * Both keys are set to false to force in-memory aggregation, and reset to null afterwards.
     */
    private static final String[] SQL_SWITCHES = { "orm.aggregate.samedb.bysql", "orm.aggregate.inmemoery" };

    /**
     * Row limit of the in-memory first pass; setting it to 0 leaves no row inside the limit.
     */
    private static final String FIRST_PASS_LIMIT = "orm.opt.aggregate.longprimary.maxsize";

    private ORM orm;

    @Before
    public void insertBills() {
        orm = ORM.create();
        insertFourBills(orm);
    }

    /** Sum/count as Object[] in function order, and grouped as a DataSet. */
    @Test
    public void aggregateSumsAndCounts() {
        // qty >= 20 keeps B2, B3 and B4: 20 + 30 + 40 = 90, over 3 bills.
        assertEquals("[90, 3]", Arrays.toString(orm.aggregate(ALGO, BILL,
                new String[] { "sum(qty) as s", "count(id)" }, new QFilter("qty", ">=", 20).toArray())));
        // functions over two objects: one SQL per object; an entry filter does not count a bill twice
        Object[] mixed = orm.aggregate(ALGO, BILL, new String[] { "sum(entry.qty) s", "count(id) c" }, null);
        // Entry quantities are 3 + 1 + 6 + 1 = 11; compareTo ignores the BigDecimal scale, which
        // equals would not.
        assertEquals(0, new BigDecimal(11).compareTo((BigDecimal) mixed[0]));
        // count(id) stays at 4 although some bills have up to three entry rows.
        assertEquals(4, ((Number) mixed[1]).intValue());
        // All seven entry rows match, yet the sum is 10 + 20 + 30 + 40 = 100, not the 170 that
        // counting each bill once per entry row would give.
        assertEquals("[100, 4]", Arrays.toString(orm.aggregate(ALGO, BILL,
                new String[] { "sum(qty)", "count(id)" }, new QFilter("entry.seq", ">", 0).toArray())));
        assertEquals("also with the entity's name before the entry", "[100, 4]", Arrays.toString(orm.aggregate(ALGO,
                BILL, new String[] { "sum(qty)", "count(id)" }, new QFilter("fx_bill.entry.seq", ">", 0).toArray())));

        // qty < 40 keeps B1 (M1, 10), B2 (M2, 20) and B3 (M1, 30), so M1 sums to 40 over 2 bills
        // and M2 to 20 over 1.
        try (DataSet grouped = orm.aggregate(ALGO, BILL, new String[] { "sum(qty) s", "count(id) c" },
                new QFilter("qty", "<", 40).toArray(), new String[] { "material.number" })) {
            // Aggregate aliases come first, then the group fields.
            assertEquals(Arrays.asList("s", "c", "material.number"),
                    Arrays.asList(grouped.getRowMeta().getFieldNames()));
            assertEquals(Arrays.asList("20|1|M2", "40|2|M1"), sorted(rows(grouped)));
        }
        try (DataSet grouped = orm.aggregate(ALGO, BILL, new String[] { "sum(qty)" }, null,
                new String[] { "billno" })) {
            // Without an alias, sum(qty) is named sum_qty.
            assertEquals(Arrays.asList("sum_qty", "billno"), Arrays.asList(grouped.getRowMeta().getFieldNames()));
            // One group per billno, so four.
            assertEquals(4, rows(grouped).size());
        }
    }

    /**
     * With SQL aggregation switched off the same sums come from the in-memory aggregation (ids
     * de-duplicated, groups built on the queried rows), also across the two routes.
     */
    @Test
    public void aggregateInMemoryGivesSameResults() {
        for (String key : SQL_SWITCHES) {
            ConfigurationUtil.set(key, "false");
        }
        try {
            assertEquals("[100, 4]", Arrays.toString(orm.aggregate(ALGO, BILL,
                    new String[] { "sum(qty)", "count(id)" }, new QFilter("entry.seq", ">", 0).toArray())));
            ORM apart = ORM.create();
            // The material is queried apart, yet the M1 filter on it still keeps B1 and B3: 10 +
            // 30 = 40.
            apart.optimization().setJoinInSameDatabase(false);
            assertEquals("[40, 2]", Arrays.toString(apart.aggregate(ALGO, BILL,
                    new String[] { "sum(qty)", "count(id)" }, new QFilter("material.number", "=", "M1").toArray())));
            // Grouped by name in memory: Steel is B1 + B3 = 40 and Wood is B2 + B4 = 60, two bills
            // each.
            assertEquals(Arrays.asList("40|2|Steel", "60|2|Wood"), sorted(rows(orm.aggregate(ALGO, BILL,
                    new String[] { "sum(qty) s", "count(id) c" }, null, new String[] { "material.name" }))));

            // past the first pass's row limit the other rows are sorted by bill first: rows added
            // later to B2 and B4 still count their bill once
            for (String billno : new String[] { "B2", "B4" }) {
                // B2 and B4 each gain one entry row holding one sub-entry note, saved through
                // orm.update.
                DynamicObject bill = orm.getByFilter(BILL, new QFilter("billno", "=", billno).toArray()).get(0);
                bill.getDynamicObjectCollection("entry").addNew().getDynamicObjectCollection("subentry").addNew()
                        .set("note", "late");
                orm.update(bill);
            }
            ConfigurationUtil.set(FIRST_PASS_LIMIT, "0");
            // The seven original entry rows hold one sub-entry note each, and the two late notes
            // make 9; qty still sums to 100, so each bill is counted once.
            assertEquals("[100, 9]", Arrays.toString(orm.aggregate(ALGO, BILL,
                    new String[] { "sum(qty)", "count(entry.subentry.note)" }, null)));
        } finally {
            for (String key : SQL_SWITCHES) {
                ConfigurationUtil.set(key, null);
            }
            ConfigurationUtil.set(FIRST_PASS_LIMIT, null);
        }
    }

    /** Only sum and count parse; anything else is refused before any query. */
    @Test
    public void unknownAggregateFunctionIsRefused() {
        try {
            orm.aggregate(ALGO, BILL, new String[] { "sum(qty)", "max(qty)" }, null);
            fail();
        } catch (KDException e) {
            // The message names the refused function.
            assertTrue(e.getMessage().contains("max(qty)"));
        }
    }

    /** Two entities joined on the reference, inner and left, ordered, cut, counted. */
    @Test
    public void joinQueryJoinsTwoEntities() {
        QFilter[] steel = new QFilter("number", "=", "M1").toArray();
        // Inner join of mno, the alias of material.number, against the material's number, with the
        // materials limited to M1.
        JoinQueryParameter inner = new JoinQueryParameter(BILL, "billno, material.number mno", null)
                .join("inner", MATERIAL, "name", steel, "mno", "number").setOrderBy("billno desc");
        // Only B3 and B1 carry M1, in descending billno order.
        assertEquals(Arrays.asList("B3|M1|Steel", "B1|M1|Steel"), rows(orm.queryJoinDataSet(ALGO, inner)));
        assertEquals(2, orm.queryJoinCount(ALGO, inner));

        // Left join on the material id. qty < 40 keeps B1, B2 and B3; sorted descending they are
        // B3, B2, B1, and top 2 leaves B3 and B2.
        JoinQueryParameter left = new JoinQueryParameter(BILL, "billno, material", new QFilter("qty", "<", 40).toArray())
                .join("left", MATERIAL, "name", steel, "material", "id").setOrderBy("billno desc").setTop(2);
        List<String> joined = rows(orm.queryJoinDataSet(ALGO, left));
        assertEquals(2, joined.size());
        assertTrue(joined.get(0).startsWith("B3|") && joined.get(0).endsWith("|Steel"));
        // B2's material is M2, outside the M1 filter, so its joined name comes back null.
        assertTrue(joined.get(1).startsWith("B2|") && joined.get(1).endsWith("|null"));
        // The count also stops at the top of 2.
        assertEquals(2, orm.queryJoinCount(ALGO, left));
    }

    /**
     * Sorts in place and returns the same list, for grouped results that have no fixed order.
     */
    private static List<String> sorted(List<String> rows) {
        Collections.sort(rows);
        return rows;
    }
}
