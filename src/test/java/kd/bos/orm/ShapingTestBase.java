/*
 * Shared fixture for the query shaping tests: before each test it inserts three materials and a
 * unit, then three bills that cover a filled reference, a multi-select with two values, an item
 * that points at a material or at a unit, and references left empty. The helpers values and rows
 * drain a DataSet into strings, so tests can compare it as a list, and both close the set they are
 * given.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Rows of the query shaping tests: materials M1 "Steel", M2 "Steel plate", M3 "Cast
 * Steel", unit U1 "Kilogram"; bill B1 (material M1, multi-select M1 and M2, item M1, two entry
 * rows), B2 (material M2, multi-select M2, item the unit U1, one entry row) and B3 (no material, no
 * multi-select value, no item, one entry row).
 */
public abstract class ShapingTestBase extends OrmTestBase {

    @Before
    public void insertShapingRows() {
        DynamicObject m1 = insertMaterial("M1", "Steel");
        DynamicObject m2 = insertMaterial("M2", "Steel plate");
        DynamicObject m3 = insertMaterial("M3", "Cast Steel");
        DynamicObject u1 = insertUnit("U1", "Kilogram");
        DynamicObject b1 = newBill("B1", m1, 2);
        b1.getDynamicObjectCollection("mats").addNew().set("fbasedataid", m2);
        DynamicObject b2 = newBill("B2", m2, 1);
        // itemtype names the entity that item refers to, so B2's item is read as a unit and not as
        // a material.
        b2.set("itemtype", UNIT);
        b2.set("item", u1);
        // B3 is built with M3 and then cleared, so M3 is stored but no bill refers to it; itemtype
        // is cleared along with item.
        DynamicObject b3 = newBill("B3", m3, 1);
        b3.set("material", null);
        b3.getDynamicObjectCollection("mats").clear();
        b3.set("itemtype", null);
        b3.set("item", null);
        ORM.create().insert(Arrays.asList(b1, b2, b3));
    }

    /** Reads and closes the data set: the column's values as text (null stays null), row by row. */
    protected static List<String> values(DataSet ds, String column) {
        List<String> list = new ArrayList<>();
        // Assigning to a resource variable lets try-with-resources close the caller's set even if
        // reading throws.
        try (DataSet d = ds) {
            while (d.hasNext()) {
                Object v = d.next().get(column);
                list.add(v == null ? null : v.toString());
            }
        }
        return list;
    }

    /** Reads and closes the data set: each row as "a|b|..." of the given columns. */
    protected static List<String> rows(DataSet ds, String... columns) {
        List<String> list = new ArrayList<>();
        try (DataSet d = ds) {
            while (d.hasNext()) {
                Row row = d.next();
                StringBuilder sb = new StringBuilder();
                for (String column : columns) {
                    // The separator goes before every column but the first, and a null value is
                    // appended as the text null.
                    sb.append(sb.length() == 0 ? "" : "|").append(row.get(column));
                }
                list.add(sb.toString());
            }
        }
        return list;
    }
}
