/*
 * Runs flat queries over the four inserted bills and compares the rows, as pipe-joined strings
 * from rows, with values worked out from the bill quantities and entry counts. Most tests share
 * the orm created before each test. separateQueries builds an ORM that queries the material apart
 * from the bill, so each result can be checked both for the merged single query and for the
 * in-memory join. Tests that change ConfigurationUtil keys reset them to null in a finally block.
 * The helpers at the end convert DataSets, collections and cached rows into lists that the
 * assertions can compare.
 */
package kd.bos.orm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.query.ORMEntityInvokerImpl;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.NoSuchPropertyException;
import kd.bos.orm.query.ORMException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlTreeNode;
import kd.bos.orm.query.multi.MultiQuery;
import kd.bos.util.ConfigurationUtil;

/**
 * Flat DataSets (select, filter, order, top, paging, distinct), counts,
 * isolated queries, plain objects and the inspection calls, and the multi-query path (the
 * material is on route "basedata", the bill on "fx"). Each test reads four stored bills:
 * B1 (M1 Steel, qty 10, 2 entry rows), B2 (M2 Wood, qty 20, 1 row), B3 (M1, qty 30, 3 rows),
 * B4 (M2, qty 40, 1 row); entry row i has seq i.
 */
public class DataSetQueryTest extends OrmTestBase {

    /**
     * Algorithm key passed with every query here; badArgumentsAreRefused shows that a key's shape
     * is checked.
     */
    private static final String ALGO = "fx.dataset";

    /**
     * Answers true for every type, so any query given it is made distinct.
     */
    private static final Distinctable DISTINCT = (type, joined, context) -> true;

    private ORM orm;

    @Before
    public void insertBills() {
        // A new ORM and the four bills for every test; tests that need other settings make an ORM
        // of their own.
        orm = ORM.create();
        insertFourBills(orm);
    }

    /** Columns are the select aliases; rows filtered, ordered, cut to top or paged, made distinct. */
    @Test
    public void queryDataSetGivesAliasedColumnsInOrder() {
        // qty >= 20 keeps B2 (1 row), B3 (3 rows) and B4 (1 row). Sorted by billno desc and then
        // seq they are B4-1, B3-1, B3-2, B3-3, B2-1, and top 4 drops B2-1.
        try (DataSet ds = orm.queryDataSet(ALGO, BILL, "billno, qty q, entry.seq, material.name mname",
                new QFilter("qty", ">=", 20).toArray(), "billno desc, entry.seq", 4)) {
            assertEquals(Arrays.asList("billno", "q", "entry.seq", "mname"),
                    Arrays.asList(ds.getRowMeta().getFieldNames()));
            assertEquals(Arrays.asList("B4|40|1|Wood", "B3|30|1|Steel", "B3|30|2|Steel", "B3|30|3|Steel"), rows(ds));
        }
        // rows [2, 5) of B1-1, B1-2, B2-1, B3-1, B3-2, B3-3, B4-1
        assertEquals(Arrays.asList("B2|1", "B3|1", "B3|2"),
                rows(orm.queryDataSet(ALGO, BILL, "billno, entry.seq", null, "billno, entry.seq", 2, 3)));
        // Start 1 and length 2 over B1 to B4, sorted by billno, leave B2 and B3.
        assertEquals(Arrays.asList("B2", "B3"),
                rows(orm.pageQueryDataSet(ALGO, BILL, "billno", null, "billno", 1, 2, null)));
        // Top -1 sets no limit: one material number per bill, so four rows with repeats.
        assertEquals(Arrays.asList("M1", "M1", "M2", "M2"),
                rows(orm.queryDataSet(ALGO, BILL, "material.number", null, "material.number", -1)));
        // The same query made distinct collapses to the two numbers.
        assertEquals(Arrays.asList("M1", "M2"),
                rows(orm.queryDataSet(ALGO, BILL, "material.number", null, "material.number", -1, DISTINCT)));
        // Paging applies after distinct: from M1, M2, start 1 keeps only M2, even though the
        // length is 5.
        assertEquals(Arrays.asList("M2"),
                rows(orm.queryDataSet(ALGO, BILL, "material.number", null, "material.number", 1, 5, DISTINCT)));
    }

    /** Paging bounds: a negative start counts from 0, a start past the end or a top of 0 gives no row. */
    @Test
    public void pagingBounds() {
        // Start -5 acts as 0, giving the first two of B1 to B4.
        assertEquals(Arrays.asList("B1", "B2"), rows(orm.queryDataSet(ALGO, BILL, "billno", null, "billno", -5, 2)));
        // Start 10 lies past the four rows and gives an empty result, not an error.
        assertEquals(0, rows(orm.queryDataSet(ALGO, BILL, "billno", null, "billno", 10, 2)).size());
        // Top 0 returns no row here, whereas count with top 0 below cuts nothing.
        assertEquals(0, rows(orm.queryDataSet(ALGO, BILL, "billno", null, "billno", 0)).size());
        // across two queries joined in memory the page is cut from the joined rows
        assertEquals(Arrays.asList("B2|Wood", "B3|Steel"),
                rows(separateQueries().queryDataSet(ALGO, BILL, "billno, material.name", null, "billno", 1, 2)));
        // Start 9 lies past the four joined rows, so the in-memory path also returns nothing.
        assertEquals(0, rows(separateQueries().queryDataSet(ALGO, BILL, "billno, material.name", null, "billno", 9, 2))
                .size());
    }

    /** Every count overload, with a Distinctable and a top. */
    @Test
    public void countCountsMatchingRows() {
        // B2, B3 and B4 have a qty of at least 20.
        assertEquals(3, orm.count(ALGO, BILL, new QFilter("qty", ">=", 20).toArray()));
        // Selecting an entry field counts entry rows: 2 + 1 + 3 + 1 = 7.
        assertEquals(7, orm.count(ALGO, BILL, "billno, entry.seq", null));
        assertEquals(4, orm.count(ALGO, BILL, "material.number", null));
        // Distinct over the material numbers leaves M1 and M2.
        assertEquals(2, orm.count(ALGO, BILL, "material.number", null, DISTINCT));
        // Top 3 caps the seven entry rows at 3.
        assertEquals(3, orm.count(ALGO, BILL, "billno, entry.seq", null, null, 3));
        // For count, a top of 0 is no cap: all seven rows are counted.
        assertEquals(7, orm.count(ALGO, BILL, "billno, entry.seq", null, null, 0));
        // Distinct gives 2, and top 1 then cuts that to 1.
        assertEquals(1, orm.count(ALGO, BILL, "material.number", null, DISTINCT, 1));
    }

    /**
     * Counts whose SQL has more parameters than the temp-table size are counted the traditional
     * way; same numbers.
     */
    @Test
    public void countWithManyParametersTakesTraditionalPath() {
        ORM few = ORM.create();
        // A temp-table size of 1 is exceeded by the two bound values, 10 and 30.
        few.hint().setToTempTableSize(1);
        QFilter[] twoParameters = { new QFilter("qty", ">=", 10), new QFilter("qty", "<=", 30) };
        // qty between 10 and 30 keeps B1 (2 rows), B2 (1) and B3 (3): 6 rows.
        assertEquals(6, few.count(ALGO, BILL, "billno, entry.seq", twoParameters));
        assertEquals(2, few.count(ALGO, BILL, "billno, entry.seq", twoParameters, null, 2));
        // Three bills are in range with materials M1, M2 and M1, so distinct gives 2.
        assertEquals(3, few.count(ALGO, BILL, "material.number", twoParameters));
        assertEquals(2, few.count(ALGO, BILL, "material.number", twoParameters, DISTINCT));
    }

    /** An isolated query, by callable or by hint, runs outside the open transaction. */
    @Test
    public void queryAloneRunsOutsideTransaction() {
        // Only the id is read, which is enough to build a reference to M1 for the new bill.
        DynamicObject material = orm.queryOne(MATERIAL, "id", new QFilter("number", "=", "M1").toArray());
        try (TXHandle tx = TX.required("fx.alone")) {
            // B5 is written inside the open transaction and is not committed.
            orm.insert(newBill("B5", orm.newDynamicObject(MATERIAL, material.getPkValue()), 1));
            // A query in the same transaction sees the uncommitted B5.
            assertEquals(5, rows(orm.queryDataSet(ALGO, BILL, "billno", null)).size());
            // queryDataSetAlone runs the callable outside the transaction, so it sees only the
            // four committed bills.
            assertEquals(4, rows(orm.queryDataSetAlone(() -> orm.queryDataSet(ALGO, BILL, "billno", null))).size());
            ORM alone = ORM.create();
            // The hint isolates this ORM's queries too, so B5 is missing from the list.
            alone.hint().setQueryAlone(true);
            assertEquals(Arrays.asList("B1|Steel", "B2|Wood", "B3|Steel", "B4|Wood"),
                    rows(alone.queryDataSet(ALGO, BILL, "billno, material.name", null, "billno")));
            // Discards B5 when the handle closes.
            tx.markRollback();
        }
    }

    /** The four forms; paging, property names from the aliases, repeated alias renamed. */
    @Test
    public void toPlainDynamicObjectCollectionInAllForms() {
        // Property names follow the select: the alias q where one is given, otherwise the field
        // path, material.name included.
        DynamicObjectCollection all = orm.toPlainDynamicObjectCollection(
                orm.queryDataSet(ALGO, BILL, "billno, qty q, material.name", null, "billno"));
        assertEquals(4, all.size());
        assertEquals("B3", all.get(2).get("billno"));
        // Equal to an Integer 30, which matches the Integer type that createRowMeta reports for q.
        assertEquals(30, all.get(2).get("q"));
        assertEquals("Steel", all.get(2).get("material.name"));

        assertEquals(Arrays.asList("B2", "B3"), billnos(orm.toPlainDynamicObjectCollection(
                orm.queryDataSet(ALGO, BILL, "billno", null, "billno"), 1, 2)));

        List<Row> rows = new ArrayList<>();
        RowMeta rowMeta;
        // billno is selected twice to test a repeated name; rows and meta are copied out before
        // the DataSet closes.
        try (DataSet ds = orm.queryDataSet(ALGO, BILL, "billno, billno", null, "billno")) {
            rowMeta = ds.getRowMeta();
            ds.forEach(rows::add);
        }
        // Start 2 with length 5 is cut at the end of the four rows, leaving B3 and B4.
        DynamicObjectCollection fromRows = orm.toPlainDynamicObjectCollection(rows, rowMeta, 2, 5);
        assertEquals(Arrays.asList("B3", "B4"), billnos(fromRows));
        // The second, repeated billno column becomes Property1, holding the same value.
        assertEquals("B4", fromRows.get(1).get("Property1"));

        // Start 3 and length 1 through the caller's CachedDataSet give the last bill, B4.
        assertEquals(Arrays.asList("B4"), billnos(orm.toPlainDynamicObjectCollection(cached(rows, rowMeta), 3, 1)));
    }

    /**
     * Past orm.query.default.top rows the conversion is refused only while
     * orm.opt.oom.enable is on; a page within the limit passes.
     */
    @Test
    public void toPlainRowLimit() {
        // With the default top at 2, the four rows exceed it.
        ConfigurationUtil.set("orm.query.default.top", "2");
        try {
            // The OOM switch is not on yet, so all four rows convert despite the limit.
            assertEquals(4, orm.toPlainDynamicObjectCollection(orm.queryDataSet(ALGO, BILL, "billno", null)).size());
            ConfigurationUtil.set("orm.opt.oom.enable", "true");
            // A page of two stays within the limit and passes, even with the switch on.
            assertEquals(2, orm.toPlainDynamicObjectCollection(orm.queryDataSet(ALGO, BILL, "billno", null), 1, 2)
                    .size());
            try {
                // The unpaged conversion of four rows now fails, and the message names the limit
                // of 2.
                orm.toPlainDynamicObjectCollection(orm.queryDataSet(ALGO, BILL, "billno", null));
                fail();
            } catch (ORMException e) {
                assertTrue(e.getMessage().contains("limited to 2"));
            }
        } finally {
            ConfigurationUtil.set("orm.query.default.top", null);
            ConfigurationUtil.set("orm.opt.oom.enable", null);
        }
    }

    /** SQL and parameters, row meta, same-database test, join count, MultiQuery, cost dump. */
    @Test
    public void queryInspection() {
        // The entry field pulls in the entry table, the Distinctable adds DISTINCT, and only the
        // filter value 20 is bound.
        SqlTreeNode sql = orm.getQuerySql(BILL, "billno, entry.seq", new QFilter("qty", ">=", 20).toArray(), "billno",
                0, 2, DISTINCT);
        assertTrue(sql.getRequest().getSql().startsWith("SELECT DISTINCT"));
        assertTrue(sql.getRequest().getSql().contains("T_FX_BILLENTRY"));
        assertEquals(Arrays.asList(20), Arrays.asList(sql.getRequest().getParams()));
        // the material is on another route: a query of its own under the bill's
        SqlTreeNode tree = orm.getQuerySql(BILL, "billno, material.name", null, "billno", 0, 2);
        // The one child node holds the material query, which is kept apart from the bill's SQL.
        assertEquals(1, tree.getChildren().size());
        assertTrue(tree.getChildren().get(0).getRequest().getSql().contains("T_FX_MATERIAL"));

        RowMeta meta = orm.createRowMeta(BILL, "billno, qty q, material, material.name");
        assertEquals(Arrays.asList("billno", "q", "material", "material.name"), Arrays.asList(meta.getFieldNames()));
        // An alias keeps the property's type: qty maps to Integer, and the bare reference material
        // maps to its Long key.
        assertEquals(Integer.class, meta.getField("q").getDataType().getJavaType());
        assertEquals(Long.class, meta.getField("material").getDataType().getJavaType());

        assertTrue(orm.isQueryInSameDB(BILL, "billno, material.name", null));
        // entry table, material table (merged, same database) and its language table
        assertEquals(3, orm.getMaxQueryJoinTableCount(BILL, "billno, entry.seq, material.name", null, "billno"));

        // The select is split into two queries, one for the bill and one for the material, whose
        // rows are then joined.
        MultiQuery mq = orm.$createMultiQuery(BILL, "billno, material.name",
                new QFilter("material.number", "=", "M2").toArray());
        assertEquals(2, mq.getQueries().length);
        List<String> joined = rows(mq.query(ALGO));
        // Sorted, because no order is asserted for the joined rows.
        Collections.sort(joined);
        assertEquals(Arrays.asList("B2|Wood", "B4|Wood"), joined);
        // qty >= 20 selects the entry rows of B2, B3 and B4: 1 + 3 + 1 = 5.
        assertEquals(5, orm.$createMultiQuery(BILL, "billno, entry.seq", new QFilter("qty", ">=", 20).toArray())
                .queryForCount(ALGO, false, -1, 1, null));

        List<String> logged = new ArrayList<>();
        // Collects every message logged to the ORM logger while the handler is attached.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger.getLogger("ORM").addHandler(handler);
        try {
            // One dump before a single count and one after it: two messages in all, with the trace
            // number grown by exactly one.
            ORM.dumpCost();
            orm.count(ALGO, BILL, null);
            ORM.dumpCost();
        } finally {
            // Removed in finally, so the handler never outlives this test.
            Logger.getLogger("ORM").removeHandler(handler);
        }
        assertEquals(2, logged.size());
        assertEquals(traceCount(logged.get(0)) + 1, traceCount(logged.get(1)));
    }

    /**
     * A global-language field whose translation is both encrypted and masked reads the
     * masked columns: the translation's and, where it is empty, the main table's.
     */
    @Test
    public void maskedEncryptedLanguageFieldReadsMaskedColumns() {
        DynamicObjectType secret = new DynamicObjectType("fx_secret");
        secret.setAlias("T_FX_SECRET");
        simple(secret, "id", Long.class, "FID").setPrimaryKey(true);
        secret.registerSimpleProperty(new MuliLangTextProp("name")).setAlias("FNAME");
        DynamicObjectType locale = new DynamicObjectType("multilanguagetext");
        locale.setAlias("T_FX_SECRET_L");
        simple(locale, "pkid", String.class, "FPKID").setPrimaryKey(true);
        // The anonymous overrides give the translation column both privacy type 1 and encryption.
        locale.registerSimpleProperty(new DynamicSimpleProperty("name", String.class, null) {
            @Override
            public int getPrivacyType() {
                return 1;
            }

            @Override
            public boolean isEncrypt() {
                return true;
            }
        }).setAlias("FNAME");
        secret.registerCollectionProperty(new DynamicLocaleProperty("multilanguagetext", locale));
        // Registered so that getQuerySql can resolve fx_secret; the SQL is only built and
        // inspected.
        ORMEntityInvokerImpl.register(secret);
        String sql = orm.getQuerySql("fx_secret", "name", null, null, 0, -1).getRequest().getSql();
        assertTrue(sql, sql.startsWith("SELECT CASE WHEN B.FNAME_pr IS NULL THEN A.FNAME_pr ELSE B.FNAME_pr END"));
    }

    /**
     * The multi-query path: with joinInSameDatabase off the bill and the material are queried
     * apart and hash-joined in memory (filter on the material, order across both, top); the rows
     * are those of the merged single query.
     */
    @Test
    public void referenceOnOtherRouteJoinedInMemory() {
        ORM apart = separateQueries();
        // Queried apart, the bill's SQL joins only the entry table, against 3 tables in the merged
        // query of queryInspection.
        assertEquals(1, apart.getMaxQueryJoinTableCount(BILL, "billno, entry.seq, material.name", null, "billno"));
        QFilter[] steel = new QFilter("material.number", "=", "M1").toArray();
        // M1 belongs to B1 (seq 1 and 2) and B3 (seq 1, 2 and 3).
        List<String> expected = Arrays.asList("B1|Steel|1", "B1|Steel|2", "B3|Steel|1", "B3|Steel|2", "B3|Steel|3");
        String fields = "billno, material.name mname, entry.seq";
        assertEquals(expected, rows(apart.queryDataSet(ALGO, BILL, fields, steel, "billno, entry.seq")));
        // The merged query on the shared ORM must give the same rows.
        assertEquals(expected, rows(orm.queryDataSet(ALGO, BILL, fields, steel, "billno, entry.seq")));

        // Sorted by name descending and then billno the rows are Wood B2, B4, then Steel B1, B3;
        // top 3 drops B3, so both order and top act on the joined rows.
        assertEquals(Arrays.asList("B2|Wood", "B4|Wood", "B1|Steel"), rows(separateQueries().queryDataSet(ALGO, BILL,
                "billno, material.name", null, "material.name desc, billno", 3)));
        // Distinct applies after the in-memory join, leaving one row per name.
        assertEquals(Arrays.asList("Steel", "Wood"), rows(separateQueries().queryDataSet(ALGO, BILL, "material.name",
                null, "material.name", -1, DISTINCT)));
        // A filter on the material side: Wood matches B2 and B4.
        assertEquals(2, separateQueries().count(ALGO, BILL, "billno, material.name",
                new QFilter("material.name", "=", "Wood").toArray()));
    }

    /** Refused input: a UUID-shaped algoKey, a property that does not exist, a blank select. */
    @Test
    public void badArgumentsAreRefused() {
        try {
            // A key in UUID form, with dashes, is refused, and the message names algoKey.
            orm.queryDataSet("123e4567-e89b-12d3-a456-426614174000", BILL, "billno", null);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("algoKey"));
        }
        // A 36-character hexadecimal key without dashes is accepted, and the query's rows are
        // read.
        rows(orm.queryDataSet("123e4567e89b12d3a456426614174000abcd", BILL, "billno", null));

        // An unknown name in the select, the filter or the order-by each fails with the same
        // wrapped cause and the OQL in the message.
        for (String[] query : new String[][] { { "nosuch", null, null }, { "billno", "nosuch", null },
                { "billno", null, "nosuch" } }) {
            QFilter[] filters = query[1] == null ? null : new QFilter(query[1], "=", 1).toArray();
            try {
                rows(orm.queryDataSet(ALGO, BILL, query[0], filters, query[2]));
                fail();
            } catch (RuntimeException e) {
                assertTrue(e.getCause() instanceof NoSuchPropertyException);
                assertTrue(e.getMessage().contains("queryDataSet error,OQL:SELECT "));
            }
        }
        try {
            // count wraps the same cause under its own message.
            orm.count(ALGO, BILL, "nosuch", null);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("count error"));
            assertTrue(e.getCause() instanceof NoSuchPropertyException);
        }
        try {
            // A select holding only a space counts as blank.
            orm.getMaxQueryJoinTableCount(BILL, " ", null, null);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("blank"));
        }
    }

    private static ORM separateQueries() {
        // A new ORM on each call, with same-database joins off, so the material is queried apart
        // and joined in memory.
        ORM apart = ORM.create();
        apart.optimization().setJoinInSameDatabase(false);
        return apart;
    }

    private static long traceCount(String dump) {
        // "ORM cost stat: trace <n> times, ..."
        String rest = dump.substring(dump.indexOf("trace ") + 6);
        // Reads the number between "trace " and the next space; the 6 skips the word and its
        // space.
        return Long.parseLong(rest.substring(0, rest.indexOf(' ')));
    }

    /** The rows as "v1|v2|..." (DataSet closed). */
    static List<String> rows(DataSet ds) {
        // Values are joined with |, and null appears as null; the try closes the DataSet even when
        // reading fails.
        List<String> rows = new ArrayList<>();
        try (DataSet set = ds) {
            for (Row row : set) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < row.size(); i++) {
                    sb.append(i == 0 ? "" : "|").append(row.get(i));
                }
                rows.add(sb.toString());
            }
        }
        return rows;
    }

    private static List<String> billnos(DynamicObjectCollection objects) {
        List<String> nos = new ArrayList<>();
        for (DynamicObject o : objects) {
            nos.add(o.getString("billno"));
        }
        return nos;
    }

    /** A caller's cached data set over rows read before. */
    private static CachedDataSet cached(List<Row> rows, RowMeta rowMeta) {
        return new CachedDataSet() {
            @Override
            public Iterator<Row> iterator(int begin, int length) {
                // Both ends are clamped to the list size, so a start past the end gives an empty
                // iterator.
                return rows.subList(Math.min(begin, rows.size()), Math.min(begin + length, rows.size())).iterator();
            }

            @Override
            public RowMeta getRowMeta() {
                return rowMeta;
            }

            @Override
            public void close() {
            }
        };
    }
}
