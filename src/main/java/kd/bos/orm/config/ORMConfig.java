/*
 * Declares the ORM's tunable options as typed constants, each pairing a configuration key with a
 * default value and a description. Callers read an option through one of ORMConfigItem's getters,
 * which hand the key and the item's default to ConfigurationUtil. The getInt(tenantId) and
 * getBoolean(tenantId) overloads add a per-tenant lookup. The type parameter only types the
 * default: each getter casts it, so the getter used must match the type the item was declared
 * with, or the cast throws ClassCastException.
 */
package kd.bos.orm.config;

import kd.bos.util.ConfigurationUtil;

public class ORMConfig {
    /**
     * Off by default; the description names underscore and backslash as the special characters it
     * concerns.
     */
    public static final ORMConfigItem<Boolean> FUZZY_QUERY_SUPPORT_SPECIAL_CHAR = new ORMConfigItem<>("orm.opt.support.special.char",false,"ORM fuzzy query support special character. E.g. _ \\");
    /**
     * This item and the next two carry the same description text but separate keys, so each is
     * read and overridden on its own; all three default to true.
     */
    public static final ORMConfigItem<Boolean> AGGREGATE_BY_SQL = new ORMConfigItem<>("orm.aggregate.samedb.bysql",true,"ORM aggregate query only use dataSet mode");
    public static final ORMConfigItem<Boolean> AGGREGATE_CROSSDB_BY_SQL = new ORMConfigItem<>("orm.aggregate.crossdb.bysql",true,"ORM aggregate query only use dataSet mode");
    public static final ORMConfigItem<Boolean> AGGREGATE_INMEMORY = new ORMConfigItem<>("orm.aggregate.inmemoery",true,"ORM aggregate query only use dataSet mode");
    /**
     * The trailing backslash in this and several later descriptions is a literal character and
     * shows up only in toString output.
     */
    public static final ORMConfigItem<Boolean> PRIVACY_ENABLE = new ORMConfigItem<>("orm.opt.privacy.enable", true, "enc or dec from privacy center \\");
    /**
     * Integer item with default 500. getInt(tenantId) lets one tenant override it under a key such
     * as t1_orm.opt.innerjoin.in.size.
     */
    public static final ORMConfigItem<Integer> INNER_JOIN_IN_SIZE = new ORMConfigItem<>("orm.opt.innerjoin.in.size",500,"inner join in size \\");
    /**
     * This item, ENALBE_CROSSDB_OR and LOG_RECORD share one description, so only their keys and
     * defaults tell them apart; LOG_RECORD alone defaults to false.
     */
    public static final ORMConfigItem<Boolean> CROSSDBOR_CROSSSCHEMA = new ORMConfigItem<>("orm.opt.crossdbor.crossschema", true, "crossdbor  crossschema\\");
    public static final ORMConfigItem<Boolean> ENALBE_CROSSDB_OR = new ORMConfigItem<>("orm.enable.crossdbor", true, "crossdbor  crossschema\\");
    public static final ORMConfigItem<Boolean> LOG_RECORD = new ORMConfigItem<>("orm.enable.log.record", false, "crossdbor  crossschema\\");
    /**
     * The only String item, so getString is the only getter whose cast succeeds on it.
     */
    public static final ORMConfigItem<String> ESCAPE_CHARS = new ORMConfigItem<>("orm.escape.chars", "", "ORM support escape chars");
    public static final ORMConfigItem<Boolean> REPLACE_EXTEND = new ORMConfigItem<>("orm.optimize.replaceextend", true, "ORM support escape chars");
    /**
     * Off by default, unlike REPLACE_EXTEND above; its description just repeats the key.
     */
    public static final ORMConfigItem<Boolean> ENABLE_OPTIMIZE_EXTEND_MAINTABLE = new ORMConfigItem<>("orm.optimize.extendmaintable", false, "orm.optimize.extendmaintable");
    public static final ORMConfigItem<Boolean> ALIAS_NEW = new ORMConfigItem<>("orm.opt.in.aliasnew.enable", true, "ORM in aliasnew enable");
    /**
     * Read independently under the longprimary and stringprimary keys; both default to 1,000,000.
     */
    public static final ORMConfigItem<Integer> AGGREGATE_LONGPRIMARY_MAXSIZE = new ORMConfigItem<>("orm.opt.aggregate.longprimary.maxsize", 1000000, "ORM aggregate size");
    public static final ORMConfigItem<Integer> AGGREGATE_STRINGPRIMARY_MAXSIZE = new ORMConfigItem<>("orm.opt.aggregate.stringprimary.maxsize", 1000000, "ORM aggregate size");
    /**
     * This item and the next three not-operator flags are separate keys, all defaulting to true.
     */
    public static final ORMConfigItem<Boolean> NOTEQUAL_ENABLE = new ORMConfigItem<>("orm.opt.notequal.enable", true, "ORM not equal tranfer enable");
    public static final ORMConfigItem<Boolean> NOTIN_ENABLE = new ORMConfigItem<>("orm.opt.notin.enable", true, "ORM not in tranfer enable");
    public static final ORMConfigItem<Boolean> NOTNULL_ENABLE = new ORMConfigItem<>("orm.opt.notnull.enable", true, "ORM not null tranfer enable");
    public static final ORMConfigItem<Boolean> NOTLIKE_ENABLE = new ORMConfigItem<>("orm.opt.notlike.enable", true, "ORM not like tranfer enable");
    public static final ORMConfigItem<Boolean> NOTEQUAL_SAMEDBMERGE_ENABLE = new ORMConfigItem<>("orm.opt.notequal.samedbmerge.enable", true, "ORM not equal samedbmerge tranfer enable");
    public static final ORMConfigItem<Boolean> NOTEQUAL_OPT_PRIMARYKEY = new ORMConfigItem<>("orm.opt.notequal.optprimarykey.enable", true, "ORM support escape chars");
    public static final ORMConfigItem<Boolean> OPTIMIZE_ON_COST = new ORMConfigItem<>("orm.opt.on.cost", true, "ORM support escape chars");
    /**
     * Integer items in this cost group: page size 500000, a maximum of 1000000 read under
     * orm.opt.on.cost.maxsize, and a page count of 5.
     */
    public static final ORMConfigItem<Integer> OPTIMIZE_ON_COST_PAGESIZE = new ORMConfigItem<>("orm.opt.on.cost.pagesize", 500000, "Query pageSize");
    public static final ORMConfigItem<Integer> OPTIMIZE_ON_COST_PAGE = new ORMConfigItem<>("orm.opt.on.cost.maxsize", 1000000, "Query max pages");
    public static final ORMConfigItem<Integer> OPTIMIZE_ON_COST_PAGECOUNT = new ORMConfigItem<>("orm.opt.on.cost.pagecount", 5, "Query max pages");
    /**
     * Off by default, as are the later flags QFILTER_CONVERT, ITEMCLASS_SUPPORT,
     * TWO_EQUAL_TWO_ENABLE, OOM_OPT_ENABLE, RELEVANCE_ENABLE, SELECTFIELDS_LIMIT_ENABLE,
     * DISTINCT_ENABLE and QFILTER_SERIALIZE_CHECKLIST_STRICTMODE.
     */
    public static final ORMConfigItem<Boolean> GLANG_TRANS_ENABLE = new ORMConfigItem<>("orm.opt.glang.trans.enable", false, "ORM GLang equal and like trans");
    public static final ORMConfigItem<Boolean> SEARCH_AFTER_ENABLE = new ORMConfigItem<>("orm.opt.quicksearch.searchafter.enable", true, "quicksearch use searchafter");
    public static final ORMConfigItem<Boolean> HASHJOIN_MULTI_ENTRIES_ENABLE = new ORMConfigItem<>("orm.opt.hashjoin.multientries.enable", true, "Whether enable hashjoin crossdb basedata which has multi rows entry");
    public static final ORMConfigItem<Boolean> QFILTER_CONVERT = new ORMConfigItem<>("orm.opt.qfilter.convert.enable", false, "QFilter Convert");
    public static final ORMConfigItem<Boolean> ENABLE_INNERJOIN = new ORMConfigItem<>("orm.opt.innerjoin.enable", true, "inner join optimize");
    public static final ORMConfigItem<Boolean> QUICKSEARCH_QUERYALL_FROMDB = new ORMConfigItem<>("orm.quicksearch.queryallfromdb.enable", true, "ORM quicksearch getall data");
    public static final ORMConfigItem<Boolean> ENABLE_USEFIELDINDEX = new ORMConfigItem<>("orm.opt.useFieldIndex.enable", true, "Use the index of the join field in the subquery column");
    public static final ORMConfigItem<Boolean> QUICKSEARCH_MULTYPE = new ORMConfigItem<>("orm.quicksearch.multitype.enable", true, "ORM quicksearch multitype data");
    /**
     * Integer item with default 100000, read with getInt.
     */
    public static final ORMConfigItem<Integer> ESIDS_MAXSIZE = new ORMConfigItem<>("orm.quicksearch.esids.maxsize", 100000, "ORM quicksearch ES ids maxsize");

    public static final ORMConfigItem<Boolean> AGGREGATE_NEEDDISTINCT_WITH_JOINFILTER = new ORMConfigItem<>("orm.aggregate.needdistinct.withjoinfilter",true,"ORM aggregate needDistinct with joinFilter");
    public static final ORMConfigItem<Boolean> ITEMCLASS_SUPPORT = new ORMConfigItem<>("orm.itemclass.selectfield.enable", false, "Support to query itemclass field");
    public static final ORMConfigItem<Boolean> QFILTER_ENCODE_ENABLE = new ORMConfigItem<>("orm.qfilter.encode.enable", true, "Support encode qfilter string");
    public static final ORMConfigItem<Boolean> EMPTYSTRING_TO_SPACE = new ORMConfigItem<>("orm.qfilter.emptystringtospace.enable", true, "Support encode qfilter string");
    public static final ORMConfigItem<Boolean> TWO_EQUAL_TWO_ENABLE = new ORMConfigItem<>("orm.qfilter.twoeqtwo.enable", false, "Support encode qfilter string");
    /**
     * Integer item with default 5.
     */
    public static final ORMConfigItem<Integer> CROSSDB_OR_DEEPTH = new ORMConfigItem<>("orm.enable.crossdbor.deepth", 5, "crossdbor deepth");
    /**
     * Integer item with default 100000; getInt(tenantId) gives each tenant its own override.
     */
    public static final ORMConfigItem<Integer> QUERY_DEFAULT_TOP = new ORMConfigItem<>("orm.query.default.top",100000,"Query default top");
    public static final ORMConfigItem<Boolean> OOM_OPT_ENABLE = new ORMConfigItem<>("orm.opt.oom.enable", false, "OOM opt enable");
    public static final ORMConfigItem<Boolean> SPLIT_MUL_ENTRY = new ORMConfigItem<>("orm.opt.splitmulentry.enable", true, "Split multi entry in query.");
    public static final ORMConfigItem<Boolean> RELEVANCE_ENABLE = new ORMConfigItem<>("orm.opt.relevance.enable", false, "order by relevance");
    public static final ORMConfigItem<Boolean> ORDERBY_FIRST = new ORMConfigItem<>("orm.opt.orderbyfirst.enable", true, "When the sorting field involves cross-database fields, sort globally first before applying the TOP operation.");
    public static final ORMConfigItem<Boolean> SELECTFIELDS_LIMIT_ENABLE = new ORMConfigItem<>("orm.limit.fields.enable", false, "select fields limit enable.");
    /**
     * Default 300. Its companion flag orm.limit.fields.enable, declared just above, defaults to
     * false.
     */
    public static final ORMConfigItem<Integer> SELECTFIELDS_LIMIT_MAXSIZE = new ORMConfigItem<>("orm.limit.fields.maxsize", 300, "select fields limit maxsize.");
    public static final ORMConfigItem<Boolean> AGGREGATEGROUP_BY_DATASET = new ORMConfigItem<>("orm.op.aggregate.bydataset",true ,"Gggregate-by-group by dataset");
    /**
     * Integer item with default 22.
     */
    public static final ORMConfigItem<Integer> ALIAS_MAXLENGTH = new ORMConfigItem<>("orm.field.alias.maxlength" ,22 ,"alias maxlength");

    public static final ORMConfigItem<Boolean> GLFIELD_TOCHAR_ENABLE = new ORMConfigItem<>("orm.opt.glang.tochar.enable", true, "glang field to_char enable");
    public static final ORMConfigItem<Boolean> DISTINCT_ENABLE = new ORMConfigItem<>("orm.opt.distinct.enable", false, "add distinct when multibasedata!");
    public static final ORMConfigItem<Boolean> QFILTER_SERIALIZE_CHECKLIST_STRICTMODE = new ORMConfigItem<>("orm.qfilter.serialize.strictmode", false, "QFilter Seriliaze enable!");
    /**
     * Immutable holder whose three fields are set only in the constructor. The description is read
     * only by toString, and only the key has a getter.
     */
    public static class ORMConfigItem<T> {
        private final String key;

        private final T defaultValue;

        private final String description;

        /**
         * Nothing here ties T to the getters called later, so a mismatch shows up only when the
         * value is read.
         */
        public ORMConfigItem(String key, T defaultValue, String description) {
            this.key = key;
            this.defaultValue = defaultValue;
            this.description = description;
        }

        /**
         * The default is cast to Integer before the lookup, so on a Boolean or String item this
         * throws ClassCastException even when the key is configured.
         */
        public int getInt() {
            return ConfigurationUtil.getInteger(key, (Integer) defaultValue);
        }

        /**
         * Tries tenantId + "_" + key first, for example t1_orm.query.default.top, and returns it
         * when ConfigurationUtil gives a non-null value. Otherwise it falls back to the global key
         * with the default, which is 100000 for that item.
         */
        public int getInt(String tenantId) {
            Integer value = ConfigurationUtil.getInteger(tenantId + "_" + key);
            if (value != null) {
                return value;
            }
            return ConfigurationUtil.getInteger(key, (Integer) defaultValue);
        }

        /**
         * The default is cast to Long, so this suits only items with a Long default; an Integer
         * default such as 500 throws ClassCastException, because boxed types are not converted.
         */
        public long getLong() {
            return ConfigurationUtil.getLong(key, (Long) defaultValue);
        }

        public String getString() {
            return ConfigurationUtil.getString(key, (String) defaultValue);
        }

        public boolean getBoolean() {
            return ConfigurationUtil.getBoolean(key, (Boolean) defaultValue);
        }

        /**
         * Unlike getInt(tenantId), the tenant handling is left to ConfigurationUtil rather than
         * built here as a prefixed key.
         */
        public boolean getBoolean(String tenantId) {
            return ConfigurationUtil.getBoolean(key, (Boolean) defaultValue, tenantId);
        }

        /**
         * For example, QUERY_DEFAULT_TOP prints as [orm.query.default.top=100000,Query default
         * top].
         */
        @Override
        public String toString() {
            return String.format("[%s=%s,%s]", key, defaultValue, description);
        }

        public String getKey() {
            return key;
        }
    }
}
