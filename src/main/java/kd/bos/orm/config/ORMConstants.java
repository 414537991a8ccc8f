/*
 * Holds string and integer constants for ORM option keys, system-parameter names and fixed
 * literals; the private constructor stops instantiation.
 */
package kd.bos.orm.config;

public class ORMConstants {

    @Deprecated
    public static final String PG_IGNORE_CAE = "orm.opt.pg.ignorecase";

    public final static String IGNORE_CASE = "orm.opt.ignorecase";

    /**
     * Uses the same words as IGNORE_CASE with underscores in place of dots, matching the other
     * SYSTEMPARAM_ names.
     */
    public final static String SYSTEMPARAM_IGNORE_CASE = "orm_opt_ignorecase";

    public final static String NOVALUE_FLAG = "withoutValue";

    public final static String SYSTEMPARAM_QUICKSEARCH_ENABLE = "orm_quicksearch_enable";

    public static final String COUNT_IN_MEMORY = "orm.opt.count.inmemory";

    /**
     * Lowercase, the same form Boolean.toString produces.
     */
    public static final String TRUE_STRING = "true";
    public static final String FALSE_STRING = "false";

    private ORMConstants() {
    }

    public static final String ID = "id";
    public static final String DOT_ID = ".id";
    public static final String FUNC_SUM = "sum";
    public static final String FUNC_COUNT = "count";
    public static final String ONE_STRING = "1";
    /**
     * Boxed Integer counterpart of ONE_STRING.
     */
    public static final Integer ONE_INTEGER = 1;
    public static final String SYSTEMPARAM_RELEVANCE_FACTOR = "orm_opt_relevance_factor";
    public static final String RELEVANCE_MAX_TOP = "orm_opt_relevance_maxtop";
    public static final String RELEVANCE_ENABLE = "orm_opt_relevance_enable";
    public static final String QUICKSEARCH_VALUE_MAXLENGTH = "orm_quicksearch_value_maxlength";
    public static final String GROUPBY_PREFIX = "groupby_";
}
