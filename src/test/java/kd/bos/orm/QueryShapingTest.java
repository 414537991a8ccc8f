/*
 * Checks when the ORM adds DISTINCT to a query and how fields reached through an item-class
 * property are resolved. The distinct tests compare the duplicated rows an entry or multi-select
 * join yields with the rows a Distinctable, ORMContext or hint leaves. The item-class tests
 * compare a query without the feature to one with the session hint, the tenant switch or a
 * multi-type filter value. switchOff clears the tenant switch after each test.
 */
package kd.bos.orm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Test;

import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.util.ConfigurationUtil;

/**
 * DISTINCT control and fields reached through an item-class property. Rows: see
 * {@link ShapingTestBase}.
 */
public class QueryShapingTest extends ShapingTestBase {

    private static final String ITEMCLASS_SWITCH = "orm.itemclass.selectfield.enable";

    private final ORM orm = ORM.create();

    @After
    public void switchOff() {
        ConfigurationUtil.set(ITEMCLASS_SWITCH, null);
    }

    /**
     * The Distinctable is asked with the joined objects and whether each gives a select field
     * (last asked for the query as run); its answer makes the rows distinct.
     */
    @Test
    public void distinctableDecidesDistinctRows() {
        QFilter[] byEntry = new QFilter("entry.seq", ">", 0).toArray();
        // Filtering on entry rows joins the entry table, so a bill with two matching entry rows
        // appears twice.
        assertEquals(Arrays.asList("B1", "B1", "B2", "B3"), values(orm.queryDataSet("t", BILL, "billno", byEntry, "billno"), "billno"));
        List<Map<String, Boolean>> asked = new ArrayList<>();
        assertEquals(Arrays.asList("B1", "B2", "B3"), values(orm.queryDataSet("t", BILL, "billno,material.number", byEntry, "billno", -1,
                (type, joined, ctx) -> asked.add(new TreeMap<>(joined)) && type.getName().equals(BILL)), "billno"));
        Map<String, Boolean> expected = new TreeMap<>();
        expected.put("fx_bill.entry", false);
        expected.put("fx_bill.material", true);
        // The entry is joined only for the filter, so it gives no select field (false), while the
        // material gives material.number (true).
        assertEquals(expected, asked.get(asked.size() - 1));
        assertEquals(Arrays.asList("B1", "B2", "B3"), values(orm.queryDataSet("t", BILL, "billno", byEntry, "billno", -1,
                WithEntityEntryDistinctable.get()), "billno"));
        // With no filter every row collapses to one distinct qty value.
        assertEquals(Arrays.asList("10"), values(orm.queryDataSet("t", BILL, "qty", null, null, -1, WithDistinctable.get()), "qty"));
    }

    /** The entry Distinctable asks for DISTINCT only when the entry gives no select field. */
    @Test
    public void entryDistinctableKeepsRowsOfSelectedEntryFields() {
        assertEquals(Arrays.asList("B1|1", "B1|2", "B2|1", "B3|1"), rows(orm.queryDataSet("t", BILL, "billno,entry.seq",
                new QFilter("entry.seq", ">", 0).toArray(), "billno,entry.seq", -1, WithEntityEntryDistinctable.get()), "billno", "entry.seq"));
    }

    /**
     * A multi-select join without its own field gets DISTINCT. ORMContext turns that off
     * for the next data set query only (the query closes the context); count reads the hint.
     */
    @Test
    public void multiSelectJoinIsDistinctUnlessTurnedOff() throws IOException {
        QFilter[] byMats = new QFilter("mats.fbasedataid.number", "like", "M%").toArray();
        assertEquals(Arrays.asList("B1", "B2"), values(orm.queryDataSet("t", BILL, "billno", byMats, "billno"), "billno"));
        try (ORMContext context = ORMContext.get()) {
            context.setDistinctDisable(true);
            // The first query after setDistinctDisable returns the duplicate join row and closes
            // the context, so the second query is distinct again.
            assertEquals(Arrays.asList("B1", "B1", "B2"), values(orm.queryDataSet("t", BILL, "billno", byMats, "billno"), "billno"));
            assertEquals(Arrays.asList("B1", "B2"), values(orm.queryDataSet("t", BILL, "billno", byMats, "billno"), "billno"));
        }
        ORM hinted = ORM.create();
        hinted.hint().setDistinctDisable(true);
        // The hint disables DISTINCT on the count as well: 3 joined rows against 2 bills.
        assertEquals(3, hinted.count("t", BILL, "billno", byMats));
        assertEquals(2, orm.count("t", BILL, "billno", byMats));
    }

    /**
     * Each row's item-class fields come from the base data type its type column names (without
     * the hint they are read from the property's default type).
     */
    @Test
    public void itemClassFieldsResolveFromTheRowsType() {
        // Without the hint item.number is read from the material type, so B2's unit is not found
        // as U1.
        assertFalse(rows(orm.queryDataSet("t", BILL, "billno,item.number", null, "billno"), "billno", "item.number").contains("B2|U1"));
        orm.hint().setEnableItemclassQuery(true);
        assertEquals(Arrays.asList("B1|fx_material|M1|Steel", "B2|fx_unit|U1|Kilogram", "B3|null|null|null"),
                rows(orm.queryDataSet("t", BILL, "billno,itemtype,item.number,item.name", null, "billno"),
                        "billno", "itemtype", "item.number", "item.name"));
    }

    /**
     * The tenant switch turns item-class fields on as the hint does; an order on such a
     * field is applied after they are resolved.
     */
    @Test
    public void itemClassFieldsFollowTenantSwitchAndAreOrderedAfterResolving() {
        ConfigurationUtil.set(ITEMCLASS_SWITCH, "true");
        // Ordering on item.number happens after each row's item is resolved, so in descending
        // order U1 comes before M1 and the bill without an item comes last.
        assertEquals(Arrays.asList("B2|U1", "B1|M1", "B3|null"), rows(orm.queryDataSet("t", BILL, "billno,item.number", null,
                "item.number desc"), "billno", "item.number"));
    }

    /**
     * A filter with a multi-type base data value joins the item-class property to the
     * base data it names, not to the property's default type.
     */
    @Test
    public void multiTypeBaseDataFilterJoinsTheNamedBaseData() {
        assertEquals(Arrays.asList("B2|U1"), rows(orm.queryDataSet("t", BILL, "billno,item.number",
                new QFilter("item.number", "=", new MultiBaseDataFilterValue(UNIT, "item", "U1")).toArray(), "billno"),
                "billno", "item.number"));
        // The unit's id is read first so it can be passed as a primitive long array below.
        long u1 = (Long) orm.queryOne(UNIT, "id", new QFilter("number", "=", "U1").toArray()).get("id");
        assertEquals("ids as a primitive array", Arrays.asList("B2|U1"), rows(orm.queryDataSet("t", BILL, "billno,item.number",
                new QFilter("item.id", "in", new MultiBaseDataFilterValue(UNIT, "item", new long[] { u1 })).toArray(), "billno"),
                "billno", "item.number"));
    }
}
