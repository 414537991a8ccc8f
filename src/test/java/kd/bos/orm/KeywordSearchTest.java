/*
 * Runs QMatches keyword filters through ORM queries over the bill and material rows of
 * ShapingTestBase and checks which rows come back and in which order. Most tests use the database
 * path, where keyword filters become LIKE conditions. onSearchEnginePath runs a query on its own
 * thread with quick search sent to the search engine and the material name synchronised to it,
 * then clears those switches. keywordCondition reads the generated SQL to tell which path a filter
 * took, and relevance ordering depends on RELEVANCE_SWITCH, which switchOff clears after every
 * test.
 */
package kd.bos.orm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.orm.query.ORMException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.fulltext.QMatches;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.ConfigurationUtil;

/**
 * Keyword filters (QMatches) and order by relevance. Unless a test sends them to the search
 * engine, keyword filters become LIKE filters in the database. Rows: see {@link ShapingTestBase}.
 */
public class KeywordSearchTest extends ShapingTestBase {

    /**
     * Global switch read through ConfigurationUtil; while it is unset, the hint's order by
     * relevance has no effect, as the second relevance test shows.
     */
    private static final String RELEVANCE_SWITCH = "orm.opt.relevance.enable";

    private ORM orm;

    @Before
    public void createSession() {
        // A fresh session per test, so hints such as setOrderByRelevance do not carry over.
        orm = ORM.create();
    }

    @After
    public void switchOff() {
        // Cleared whether or not the test set it.
        ConfigurationUtil.set(RELEVANCE_SWITCH, null);
    }

    /** Keyword filters find their rows with LIKE on the properties, or their locale column. */
    @Test
    public void keywordFiltersFindRowsThroughDatabase() {
        // Properties may be paths: material.name is searched through each bill's material, and
        // listing several properties searches all of them.
        assertEquals(Arrays.asList("B2"), billnos(QMatches.ftlike(new String[] { "plate" }, "material.name", "remark")));
        // Several keywords select the rows that match any one of them.
        assertEquals(Arrays.asList("B1", "B3"), billnos(QMatches.ftlike(new String[] { "B1", "B3" }, "billno")));
        // A bill matches when one of its sub-entry rows matches.
        assertEquals(Arrays.asList("B1"), billnos(QMatches.match(new String[] { "note 2" }, "entry.subentry.note")));
        // multi-value: every word of a value must match
        assertEquals(Arrays.asList("M2"), numbers(orm, QMatches.ftlikeMultiValue(new String[] { "late Ste" }, "name")));
        assertEquals(Arrays.asList(), numbers(orm, QMatches.ftlikeMultiValue(new String[] { "Cast plate" }, "name")));
        // the locale rows of the session's language
        assertEquals(Arrays.asList(), numbers(orm, QMatches.ftlike(new String[] { "plate EN" }, "name")));
        ORM english = ORM.create();
        // The language on the hint switches which locale column the LIKE runs on.
        english.hint().setLang(Lang.en_US);
        assertEquals(Arrays.asList("M2"), numbers(english, QMatches.ftlike(new String[] { "plate EN" }, "name")));
    }

    /** A left-match keyword must start the text, a contained one may stand anywhere. */
    @Test
    public void leftMatchKeywordMustStartTheText() {
        // true means left match: Steel starts the names of M1 and M2 but not Cast Steel (M3).
        assertEquals(Arrays.asList("M1", "M2"), numbers(orm, QMatches.ftlike(new String[] { "Steel" }, true, "name")));
        assertEquals(Arrays.asList("M1", "M2", "M3"), numbers(orm, QMatches.ftlike(new String[] { "Steel" }, false, "name")));
    }

    /**
     * With quick search answered by the search engine, a value longer than
     * orm_quicksearch_value_maxlength is refused before the engine is asked.
     */
    @Test
    public void overlongKeywordIsRefusedOnTheSearchEnginePath() throws InterruptedException {
        // Set before the query thread starts, so that thread reads 10; Steel plate has 11
        // characters and is refused.
        SystemParamServiceHelper.setCustomParameter("orm_quicksearch_value_maxlength", "10");
        Object thrown;
        try {
            // The exception comes back as the result rather than being thrown, since
            // onSearchEnginePath catches every Throwable on its thread.
            thrown = onSearchEnginePath(() -> numbers(ORM.create(), QMatches.ftlike(new String[] { "Steel plate" }, "name")));
        } finally {
            // Cleared in finally, so a failed query still leaves no length limit for later tests.
            SystemParamServiceHelper.setCustomParameter("orm_quicksearch_value_maxlength", null);
        }
        assertTrue(String.valueOf(thrown), thrown instanceof ORMException);
        assertEquals(ORMException.valueMaxLength.getCode(), ((ORMException) thrown).getErrorCode().getCode());
    }

    /**
     * On the search-engine path the keys the engine pages out (search after the last key)
     * select the rows that LIKE selects; past orm.quicksearch.esids.maxsize keys the filter is LIKE again.
     */
    @Test
    public void searchEngineKeysSelectTheRowsOfLikeUpToTheKeyLimit() throws InterruptedException {
        // Database path first: plate or Cast selects M2 and M3.
        assertEquals(Arrays.asList("M2", "M3"), numbers(orm, QMatches.ftlike(new String[] { "plate", "Cast" }, "name")));
        // On the engine path the same rows come back, and the SQL selects them with IN over the
        // engine's keys instead of LIKE.
        assertEquals(Arrays.asList("[M2, M3]", "IN"), onSearchEnginePath(() -> Arrays.asList(
                numbers(ORM.create(), QMatches.ftlike(new String[] { "plate", "Cast" }, "name")).toString(),
                keywordCondition(QMatches.ftlike(new String[] { "plate", "Cast" }, "name")))));
        // With at most 2 keys, Steel's three matches (M1, M2, M3) exceed the limit, so the filter
        // falls back to LIKE.
        ConfigurationUtil.set("orm.quicksearch.esids.maxsize", "2");
        try {
            assertEquals("LIKE", onSearchEnginePath(() -> keywordCondition(QMatches.ftlike(new String[] { "Steel" }, "name"))));
        } finally {
            ConfigurationUtil.set("orm.quicksearch.esids.maxsize", null);
        }
    }

    /** How the SQL of a material query selects the keyword's rows: "IN" a list of keys, or "LIKE". */
    private static String keywordCondition(QFilter keyword) {
        String sql = ORM.create().getQuerySql(MATERIAL, "number", new QFilter[] { keyword }, "number", 0, -1)
                .getRequest().getSql().toUpperCase();
        // LIKE is checked first, so SQL holding both counts as LIKE; with neither, the whole SQL
        // is returned so that it shows in the failed assertion.
        return sql.contains(" LIKE ") ? "LIKE" : sql.contains(" IN ") ? "IN" : sql;
    }

    /**
     * Runs the query on a thread of its own, since system parameters are cached per thread, with
     * quick search answered by the search engine: fx_material's name is synchronised to it.
     * @return what the query returned or threw
     */
    private static Object onSearchEnginePath(Callable<Object> query) throws InterruptedException {
        // Taken on the calling thread, since the new thread has its own request context until
        // copyAndSet.
        RequestContext rc = RequestContext.get();
        AtomicReference<Object> result = new AtomicReference<>();
        Thread request = new Thread(() -> {
            // Gives the new thread the caller's request context before the query runs.
            RequestContext.copyAndSet(rc);
            try {
                result.set(query.call());
            } catch (Throwable t) {
                // Catching Throwable lets a refused query come back as a value the test can
                // inspect.
                result.set(t);
            }
        });
        // The switches go on before start and off after join, so they hold for the whole query;
        // finally clears them even if join is interrupted.
        SystemParamServiceHelper.setCustomParameter("orm_quicksearch_enable", "true");
        System.setProperty("dts.sync.allAccount.enable", "true");
        System.setProperty("dts.quicksearch.fields.fx_material", "name");
        System.setProperty("elasticsearch.server.quicksearch", "enable=true");
        try {
            request.start();
            request.join();
        } finally {
            SystemParamServiceHelper.setCustomParameter("orm_quicksearch_enable", null);
            System.clearProperty("dts.sync.allAccount.enable");
            System.clearProperty("dts.quicksearch.fields.fx_material");
            System.clearProperty("elasticsearch.server.quicksearch");
        }
        // join has already made the thread's write visible here.
        return result.get();
    }

    /**
     * Ordered by relevance to the keyword, the exact match comes first, even when it is not
     * among the first rows by the order field.
     */
    @Test
    public void relevanceOrdersRowsByScore() {
        // Both the switch and the hint are needed. By name desc alone Steel plate would come
        // first, and relevance puts the exact match Steel ahead.
        ConfigurationUtil.set(RELEVANCE_SWITCH, "true");
        orm.hint().setOrderByRelevance(true);
        assertEquals(Arrays.asList("Steel", "Steel plate", "Cast Steel"), names(orm, "name desc", 3));
    }

    /**
     * Relevance needs the switch and a top within orm_opt_relevance_maxtop (50). It reads
     * twice the rows and ranks them; only a descending order also adds the exact matches outside
     * those rows.
     */
    @Test
    public void relevanceNeedsSwitchAndSmallTopAndAddsExactMatchesOnlyWhenDescending() {
        insertMaterial("M4", "Steel wire");
        insertMaterial("M5", "Rolled Steel");
        orm.hint().setOrderByRelevance(true);
        // Without the switch the hint is ignored: top 1 by name desc is Steel wire.
        assertEquals(Arrays.asList("Steel wire"), names(orm, "name desc", 1));
        ConfigurationUtil.set(RELEVANCE_SWITCH, "true");
        // With the switch, the exact match Steel takes the single row.
        assertEquals(Arrays.asList("Steel"), names(orm, "name desc", 1));
        // Ascending, the 2 rows read are Cast Steel and Rolled Steel; Steel is outside them and is
        // not added, so Cast Steel stays first.
        assertEquals(Arrays.asList("Cast Steel"), names(orm, "name asc", 1));
        // A top of 51 is over the maximum of 50, so relevance is off and all five rows come in
        // plain name desc order.
        assertEquals(Arrays.asList("Steel wire", "Steel plate", "Steel", "Rolled Steel", "Cast Steel"), names(orm, "name desc", 51));
    }

    private List<String> billnos(QFilter filter) {
        // Ordered by billno, so assertions compare lists in a fixed order.
        return values(orm.queryDataSet("KeywordSearchTest", BILL, "billno", new QFilter[] { filter }, "billno"), "billno");
    }

    private static List<String> numbers(ORM session, QFilter filter) {
        return values(session.queryDataSet("KeywordSearchTest", MATERIAL, "number", new QFilter[] { filter }, "number"), "number");
    }

    private static List<String> names(ORM session, String orderBy, int top) {
        // Every relevance test searches Steel in name; top caps the rows returned.
        return values(session.queryDataSet("KeywordSearchTest", MATERIAL, "number,name",
                new QFilter[] { QMatches.ftlike(new String[] { "Steel" }, "name") }, orderBy, top), "name");
    }
}
