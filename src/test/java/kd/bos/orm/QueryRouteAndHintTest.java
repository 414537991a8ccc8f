/*
 * Checks how session hints, tenant configuration and system properties change the SQL the ORM
 * generates and which database runs each part of a query. Most tests assert both a fragment of
 * getQuerySql's text and the rows returned, so a rewrite must change the SQL but never the result.
 * switchOff clears every system property and configuration key after each test so a setting cannot
 * leak into the next one. Setting the base data apart makes "material.*" paths cross-database.
 * Private helpers collect billnos or "billno|material" strings ordered by billno.
 */
package kd.bos.orm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.bdsync.BDSyncFactory;
import kd.bos.db.DB;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.lang.Lang;
import kd.bos.orm.ORMHint.JoinHint;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ConfigurationUtil;

/**
 * Route hints and cross-database filter rewrites, join and SQL hints and the optimizer
 * flags. Every route leads to the one database; a test sets the base data route apart as a data
 * source of its own ({@link DataSourceFactory#SEPARATE_ROUTES_SETTING}) so that bills (route "fx")
 * and base data (route "basedata") count as two databases. Rows: see {@link ShapingTestBase}.
 */
public class QueryRouteAndHintTest extends ShapingTestBase {

    /**
     * Prefixed with the tenant id bound by the fixture, so it is the not-equal switch for that
     * tenant only.
     */
    private static final String NOT_EQUAL_SWITCH = "fxtenant_orm.opt.notequal.enable";

    private static final String GLANG_SWITCH = "orm.opt.glang.trans.enable";

    /**
     * A fresh session per test instance; tests that need different hints build their own session
     * rather than reuse this one.
     */
    private final ORM orm = ORM.create();

    @After
    public void switchOff() {
        System.clearProperty(DataSourceFactory.SEPARATE_ROUTES_SETTING);
        System.clearProperty(BDSyncFactory.ENTITIES_SETTING);
        ConfigurationUtil.set(NOT_EQUAL_SWITCH, null);
        ConfigurationUtil.set(GLANG_SWITCH, null);
    }

    private static void setBaseDataApart() {
        System.setProperty(DataSourceFactory.SEPARATE_ROUTES_SETTING, "basedata");
    }

    /**
     * A query route key, or the source bill's route when the entity is synchronised to it, is
     * the database of every query; the rows stay the same.
     */
    @Test
    public void routeHintsChooseTheDatabaseOfTheQueries() {
        // Must run before the first isQueryInSameDB call so the bill and material routes resolve
        // to different data sources.
        setBaseDataApart();
        String fields = "billno,material.number";
        List<String> expected = Arrays.asList("B1|M1", "B2|M2", "B3|null");
        // ORMImpl reads isQueryInSameDB's arguments as (entity, select fields, filters)
        assertFalse(orm.isQueryInSameDB(BILL, fields, null));
        assertEquals(expected, billMaterials(orm, null));

        ORM routed = ORM.create();
        routed.hint().setQueryRouteKey("fx");
        // A query route key on the session puts the whole query on one database, so the same
        // fields now count as one database.
        assertTrue(routed.isQueryInSameDB(BILL, fields, null));
        assertEquals(expected, billMaterials(routed, null));

        ORM fromBill = ORM.create();
        fromBill.hint().setSourceBill(BILL);
        // Naming the source bill alone is not enough; the entity has to be listed as synchronised.
        assertFalse(fromBill.isQueryInSameDB(BILL, fields, null));
        // The "entity@route" entry marks the material as copied to route "fx", so with the
        // source-bill hint it is read there.
        System.setProperty(BDSyncFactory.ENTITIES_SETTING, MATERIAL + "@fx");
        assertTrue(fromBill.isQueryInSameDB(BILL, fields, null));
        assertEquals(expected, billMaterials(fromBill, null));
    }

    /**
     * A negative filter on another database's object becomes "not in" the ids of its
     * positive form; the rows are those of one database.
     */
    @Test
    public void crossDatabaseNegativeFiltersBecomeNotInIds() {
        QFilter[][] filters = { new QFilter("material.number", "!=", "M1").toArray(),
                new QFilter("material.number", "not in", new String[] { "M1" }).toArray(),
                new QFilter("material.number", "not like", "%1").toArray(),
                new QFilter("mats.fbasedataid.number", "!=", "M1").toArray() };
        // Rows of each filter while all routes are still one database, used as the expected rows
        // once base data is set apart.
        List<List<String>> inOneDatabase = new ArrayList<>();
        for (QFilter[] filter : filters) {
            inOneDatabase.add(billnos(orm, filter));
        }
        // The multi-select filter keeps B3 as well, while the reference filters keep only B2.
        assertEquals(Arrays.asList(Arrays.asList("B2"), Arrays.asList("B2"), Arrays.asList("B2"), Arrays.asList("B2", "B3")),
                inOneDatabase);
        // The empty-value test is checked in one database first and then again after the split at
        // the end of the test.
        QFilter[] notEmpty = new QFilter("material.number", "<>", QEmptyValue.value).toArray();
        assertEquals(Arrays.asList("B1", "B2"), billnos(orm, notEmpty));
        setBaseDataApart();
        for (int i = 0; i < filters.length; i++) {
            // After the split every negative filter is answered by one id-list parameter in a NOT
            // IN.
            assertTrue(orm.getQuerySql(BILL, "billno", filters[i], "billno", 0, 10).toString().contains(" NOT IN (?)"));
            assertEquals(inOneDatabase.get(i), billnos(orm, filters[i]));
        }
        assertEquals("a bill without a material is not different from empty", Arrays.asList("B1", "B2"),
                billnos(orm, notEmpty));
        // the positive form's query is closed: the temporary table of its large list is dropped
        ORM hugeIn = ORM.create();
        hugeIn.hint().setToTempTableSize(100);
        // Temporary tables before the query; an equal count afterwards shows the table built for
        // the 301-item list was dropped.
        int before = temporaryTables();
        assertEquals(Arrays.asList("B2"), billnos(hugeIn, new QFilter("material.number", "not in", billnoList("M1")).toArray()));
        assertEquals(before, temporaryTables());
    }

    /**
     * An OR over two databases is answered by the ids of the other database's branch,
     * unless a query route key puts everything in one; language filters become ids when their
     * switch is on.
     */
    @Test
    public void crossDatabaseOrAndLanguageFiltersBecomeIds() {
        setBaseDataApart();
        QFilter[] or = { new QFilter("material.number", "=", "M2").or(new QFilter("billno", "=", "B3")) };
        // The material branch of the OR is run on the base data database and enters the bill query
        // as a list of material ids.
        assertTrue(orm.getQuerySql(BILL, "billno", or, "billno", 0, 10).toString().contains("A.FMATERIALID IN (?)"));
        assertEquals(Arrays.asList("B2", "B3"), billnos(orm, or));
        ORM routed = ORM.create();
        routed.hint().setQueryRouteKey("fx");
        // With the route key both branches run in one query, and the rows are unchanged.
        assertEquals(Arrays.asList("B2", "B3"), billnos(routed, or));

        // The language switch and the session language both take effect for the next query; the
        // English name is then looked up to material ids.
        ConfigurationUtil.set(GLANG_SWITCH, "true");
        orm.hint().setLang(Lang.en_US);
        QFilter[] byName = new QFilter("material.name", "=", "Steel plate EN").toArray();
        assertTrue(orm.getQuerySql(BILL, "billno", byName, "billno", 0, 10).toString().contains(".FID IN (?)"));
        assertEquals(Arrays.asList("B2"), billnos(orm, byName));
    }

    /**
     * The join hint, the language, unknown properties, LIKE escaping, a large IN list and the
     * optimizer flags, each as the caller sets it on the session.
     */
    @Test
    public void joinAndSqlHintsShapeTheQuery() {
        ORM session = ORM.create();
        // Only the "material" path is inner joined, so the bill without a material is dropped and
        // two rows remain.
        session.hint().setJoinHinter(path -> "material".equals(path) ? JoinHint.INNER : JoinHint.DEFAULT);
        session.hint().setLang(Lang.en_US);
        // The unknown field "nosuch" is returned as null instead of failing the query.
        session.hint().setSelectNullIfNotExistsProperty(true);
        assertEquals(Arrays.asList("Bill B1 EN|Steel EN|null", "Bill B2 EN|Steel plate EN|null"),
                rows(session.queryDataSet("t", BILL, "name,material.name,nosuch", null, "billno"), "name", "material.name", "nosuch"));

        // "_" matches any one character, so B1..B3 match; with escaping it must match literally
        // and nothing does.
        QFilter[] likeOneChar = new QFilter("billno", "like", "B_").toArray();
        assertEquals(Arrays.asList("B1", "B2", "B3"), billnos(orm, likeOneChar));
        ORM escaping = ORM.create();
        escaping.hint().setEscapeSpecialChar(true);
        assertEquals(Arrays.asList(), billnos(escaping, likeOneChar));

        ORM hugeIn = ORM.create();
        // The IN list (2 billnos plus 300 fillers) exceeds 100, so it goes through a temporary
        // table, here with the same-database join optimization off.
        hugeIn.hint().setToTempTableSize(100);
        hugeIn.optimization().setJoinInSameDatabase(false);
        assertEquals(Arrays.asList("B1|M1", "B3|null"), billMaterials(hugeIn, new QFilter("billno", "in", billnoList("B1", "B3"))));
    }

    /** An inner join hint also drops rows in a join done in memory across databases. */
    @Test
    public void innerJoinHintDropsRowsInMemoryJoin() {
        setBaseDataApart();
        orm.hint().setJoinHinter(path -> JoinHint.INNER);
        // The inner hint applies to every path, so the in-memory join across the two databases
        // drops the bill without a material, and count agrees.
        assertEquals(Arrays.asList("B1|M1", "B2|M2"), billMaterials(orm, null));
        assertEquals(2, orm.count("t", BILL, "billno,material.number", null));
    }

    /**
     * An IN list of at least the temp-table size is read through a temporary table, which
     * is dropped when the data set is closed; NOT IN and counts give the same rows as in SQL.
     */
    @Test
    public void largeInListGoesThroughTemporaryTable() {
        orm.hint().setToTempTableSize(100);
        int before = temporaryTables();
        DataSet ds = orm.queryDataSet("t", BILL, "billno", new QFilter("billno", "in", billnoList("B1", "B3")).toArray(), "billno");
        // While the data set is open its temporary table exists; reading the rows through values
        // closes it and the count returns to before.
        assertEquals(before + 1, temporaryTables());
        assertEquals(Arrays.asList("B1", "B3"), values(ds, "billno"));
        assertEquals(before, temporaryTables());
        assertEquals(Arrays.asList("B2"), billnos(orm, new QFilter("billno", "not in", billnoList("B1", "B3")).toArray()));
        assertEquals(2, orm.count("t", BILL, "billno", new QFilter("billno", "in", billnoList("B1", "B3")).toArray()));
    }

    /**
     * With the tenant's not-equal rewrite off, the hint turns it on; without either the
     * filter is applied by the other database's query.
     */
    @Test
    public void notEqualRewriteFollowsHintWhenTenantSwitchIsOff() {
        setBaseDataApart();
        ConfigurationUtil.set(NOT_EQUAL_SWITCH, "false");
        QFilter[] notM1 = new QFilter("material.number", "!=", "M1").toArray();
        // With the tenant switch off the filter is not rewritten and is applied by a query on the
        // base data database, giving the same rows.
        assertFalse(orm.getQuerySql(BILL, "billno", notM1, "billno", 0, 10).toString().contains("NOT IN"));
        assertEquals(Arrays.asList("B2"), billnos(orm, notM1));
        ORM hinted = ORM.create();
        hinted.hint().setNotEqualTransEnable(true);
        assertTrue(hinted.getQuerySql(BILL, "billno", notM1, "billno", 0, 10).toString().contains("NOT IN"));
        assertEquals(Arrays.asList("B2"), billnos(hinted, notM1));
    }

    /**
     * With the main/extension hint a query of extension fields only reads the extension
     * table; inner-join and optimizer settings change how rows are joined, not which.
     */
    @Test
    public void extensionAndOptimizerSettingsKeepTheRows() {
        orm.hint().setOptMainExtJoin(true);
        QFilter[] byRemark = new QFilter("remark", "like", "remark of B%").toArray();
        // Only extension fields are selected and filtered, so the main table T_FX_BILL is not
        // joined.
        assertTrue(orm.getQuerySql(BILL, "remark", byRemark, null, 0, 10).toString().contains("FROM T_FX_BILL_a"));
        assertEquals(Arrays.asList("remark of B1", "remark of B2", "remark of B3"),
                values(orm.queryDataSet("t", BILL, "remark", byRemark, "remark"), "remark"));

        setBaseDataApart();
        QFilter[] byMaterial = new QFilter("material.number", "in", new String[] { "M1", "M2" })
                .and(new QFilter("remark", "like", "remark%")).toArray();
        // Setting 0 turns on the inner join option, 1 turns the optimizer off, 2 turns off both
        // role options and 3 the same-database join; each must give the same two rows.
        for (int setting = 0; setting < 4; setting++) {
            ORM session = ORM.create();
            session.hint().setUseInnerJoinOpt(setting == 0);
            session.optimization().setTurnOff(setting == 1);
            session.optimization().setRoleOnPK(setting != 2);
            session.optimization().setRoleOnCost(setting != 2);
            session.optimization().setJoinInSameDatabase(setting != 3);
            assertEquals("setting " + setting, Arrays.asList("B1|M1", "B2|M2"), billMaterials(session, byMaterial[0]));
        }
    }

    private static List<String> billnos(ORM session, QFilter[] filters) {
        return values(session.queryDataSet("t", BILL, "billno", filters, "billno"), "billno");
    }

    private static List<String> billMaterials(ORM session, QFilter filter) {
        // A null filter is passed on as a null array, meaning no filter.
        return rows(session.queryDataSet("t", BILL, "billno,material.number", filter == null ? null : filter.toArray(), "billno"),
                "billno", "material.number");
    }

    /** The given numbers and 300 that match no bill or material. */
    private static List<String> billnoList(String... billnos) {
        // Copied into a new ArrayList so the 300 fillers can be appended to the fixed-size list
        // that Arrays.asList returns.
        List<String> list = new ArrayList<>(Arrays.asList(billnos));
        for (int i = 0; i < 300; i++) {
            list.add("X" + i);
        }
        return list;
    }

    private static int temporaryTables() {
        // Counts PostgreSQL tables named "tmp_"; the backslash escapes "_" so it is not a LIKE
        // wildcard.
        return DB.query(ROUTE, "SELECT count(*) FROM pg_tables WHERE tablename LIKE 'tmp\\_%'", null, rs -> {
            rs.next();
            return rs.getInt(1);
        });
    }
}
