/*
 * Rewrites a QFilter in place when OR-joined conditions reach entities whose databases cannot
 * share a connection with the root entity, so the main query can still run in one database.
 * tranferFilterForCrossDBOR first checks for that case, then groups the top filter and its nests
 * by the root-prefixed name of the object that owns each condition's property. queryInDB runs each
 * group's condition as a SELECT on that object's own route and collects the distinct ids.
 * handleContinue then turns the condition into a "property in (ids)" test one object level up, and
 * repeats until the property sits on the root or in a database that shares with it; an empty
 * result becomes the always-false "1 != 1". The configs map handed to the cross-database check is
 * passed through every later step, where isSameDB reads it.
 */
package kd.bos.orm.query.crossdb;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.datasource.DBConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.ORMException;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilter.QFilterNest;
import kd.bos.orm.query.QFilterHint;
import kd.bos.orm.query.QFilterUtil;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.query.fulltext.QMatches;

/**
 * Stateless helper: every member is static, and the only shared values are the logger and a
 * zero-length id array.
 */
public class CrossDBORQuery {

    /**
     * Returned by parseIds whenever a query yields no rows; a zero-length array has no slots to
     * change, so one instance serves every caller.
     */
    private static final Object[] emptyIds = new Object[0];

    private static final Log logger = LogFactory.getLog(CrossDBORQuery.class);

    /**
     * Entry point. Nothing is rewritten when the ORM hint carries a non-blank query route key, or
     * when the cross-database check throws; in that case the error is logged and the filter is
     * left as it was. Otherwise, if an OR spans databases, the filter and its nests are changed in
     * place, and the caller keeps using the same filter object.
     */
    public static void tranferFilterForCrossDBOR(QContext ctx, String rootObjName,
            QFilter filter) {
        if (ctx.getORMHint().getQueryRouteKey() != null && ctx.getORMHint().getQueryRouteKey().trim().length()>0) {
            return;
        }
        // Starts empty and is handed to the check. isSameDB later reads it by the root name and by
        // root-prefixed object names.
        Map<String, Set<DBConfig>> configs = new HashMap<>();
        boolean existsCrossDBOR;
        try {
            existsCrossDBOR = isExistsCrossDBOR(ctx, rootObjName, filter, configs);
        } catch (Exception e) {
            logger.error("judge cross db or error",e);
            return;
        }
        if (existsCrossDBOR) {
            logger.info("跨库or的QFilter为:" + filter.toSerializedString());
            Map<String, List<QFilter>> groupFilter = groupQFilterByFullObjectName(ctx, rootObjName,
                    filter, configs);
            queryInDB(ctx, groupFilter, rootObjName, configs);
        }
    }

    /**
     * Each group key is a root-prefixed full object name such as "bill.supplier.group", and its
     * filters are evaluated on the route of that object's bill-level ancestor. Each filter is
     * rewritten in place. Recursion through handleContinue and through the primary-key branch
     * moves the condition upward until it lands in the root's database. A key with no entity item
     * raises IllegalArgumentException.
     */
    private static void queryInDB(QContext ctx, Map<String, List<QFilter>> groupFilter,
            String rootName, Map<String, Set<DBConfig>> configs) {
        if (groupFilter == null || groupFilter.isEmpty()) {
            return;
        }
        Iterator<Entry<String, List<QFilter>>> iterator = groupFilter.entrySet().iterator();
        while (iterator.hasNext()) {
            Object[] result;
            Entry<String, List<QFilter>> next = iterator.next();
            String newFullObjectName = next.getKey();
            List<QFilter> filters = next.getValue();
            EntityItem entityItem1 = ctx.getEntityItem(newFullObjectName);
            if (entityItem1 == null) { 
                throw new IllegalArgumentException(" the entity  " + newFullObjectName + " not exists");
            }
            IDataEntityType dt = entityItem1.entityType;
            // Entries live with their header, so the route comes from the nearest ancestor that is
            // not an entry type (see getDBroute).
            DBRoute dbRoute = getDBroute(dt);
            for (QFilter filter : filters) {
                String fullObjectName = newFullObjectName;
                if (filter == null) {
                    continue;
                }
                filter.toQParameter(ctx);
                dt = entityItem1.entityType;
                // Full-text conditions are turned by handFtlike into ordinary conditions, which it
                // regroups and feeds back into this method.
                if ("ftlike".equals(filter.getCP()) || "match".equals(filter.getCP())) {
                    handFtlike(ctx, filter, configs);
                    continue;
                }
                String filterProperty = ORMUtil.getFilterProperty(ctx, filter, rootName);
                // For "supplier.group.name", index is 15 and property becomes "name", the last
                // segment; it is looked up on the group key's entity type.
                int index = filterProperty.lastIndexOf(".") + 1;
                String property = filterProperty.substring(index);
                IDataEntityProperty dp = dt.getProperties().get(property);
                String field = ORMUtil.getField(dp);
                // pk is the column the queries below select, and field is the column the condition
                // tests.
                String pk = ORMUtil.getRelationKey(dt, entityItem1);
                // Multi-select base data: the filter value already holds the referenced ids, so no
                // query runs. getValue gives null for the empty marker or "0", and then only the
                // property moves up. A null value gives an empty array, which handleContinue turns
                // into "1 != 1". Any other value becomes "in (ids)".
                if (ORMConfiguration.isMulBasedataProp(dp)) {
                    Object[] ids = getValue(filter.getValue());
                    handleContinue(fullObjectName, filter, ids, rootName, ctx, configs,
                            ids == null);
                    continue;
                }
                // Entry-typed property: the condition targets the entry itself, so the entry's
                // table is queried on its primary-key alias and its relation key is selected,
                // using the route of the group's entity.
                if (ORMConfiguration.isEntryProPropertyType(dp)) {
                    // Accepts the property with or without the root prefix; for example "entry"
                    // under root "bill" becomes "bill.entry".
                    String entryFullObjName = filterProperty.startsWith(rootName + ".")
                                                                          ? filterProperty
                                                                          : rootName + "."
                                                                          + filterProperty;
                    EntityItem entityItem2 = ctx.getEntityItem(entryFullObjName);
                    IDataEntityType dt1 = entityItem2.entityType;
                    field = dt1.getPrimaryKey().getAlias();
                    pk = ORMUtil.getRelationKey(dt1, entityItem2);
                    result = query(property, pk, field, dp, filter, ctx, dbRoute, dt1);
                    handleContinue(fullObjectName, filter, result, rootName, ctx, configs, false);
                    continue;
                }
                
                //属性就是主键,只需去掉属性名,filter的值不用改变
                if(field.equalsIgnoreCase(pk)){
                    filter.__setProperty(filterProperty.substring(0, index - 1));
                    // After stripping, for example "supplier.group.id" to "supplier.group", a
                    // property with no dot already belongs to the root and needs no query.
                    int lastDotIndex = filter.getProperty().lastIndexOf(".");
                    if (lastDotIndex < 0) {
                        continue;
                    }
                    if (isSameDB(filter.getProperty(), rootName, configs)) {
                        continue;
                    }
                    // Otherwise the group key drops its last segment, "bill.supplier.group" to
                    // "bill.supplier", so the next pass tests "group" against the supplier's
                    // table.
                    Map<String, List<QFilter>> newgroupFilter = new HashMap<>();
                    List<QFilter> list = new ArrayList<>();
                    list.add(filter);
                    int objectDotIndex = fullObjectName.lastIndexOf(".");
                    newgroupFilter.put(fullObjectName.substring(0, objectDotIndex), list);
                    queryInDB(ctx, newgroupFilter, rootName, configs);
                    continue;
                }
                // Plain field: selects the ids that match the condition from this object's table.
                result = query(property, pk, field, dp, filter, ctx, dbRoute, dt);

                // Multi-select base data under an entry selects header keys (see getResultMulbd2),
                // so two segments are dropped: "bill.entry.mb" becomes "bill", which
                // handleContinue maps to "id". For an entry entity one segment is dropped, so
                // "bill.entry" becomes "bill".
                if (ORMConfiguration.isMulBasedata(dt) && dt.getParent() != null
                        && ORMConfiguration.isEntryEntityType(dt.getParent())) {
                    fullObjectName = subStr(fullObjectName, 2, ".");
                    filter.__setProperty(subStr(filter.getProperty(), 2, "."));
                } else if (ORMConfiguration.isEntryEntityType(dt)) {
                    fullObjectName = subStr(fullObjectName, 1, ".");
                    filter.__setProperty(subStr(filter.getProperty(), 1, "."));
                }
                handleContinue(fullObjectName, filter, result, rootName, ctx, configs, false);
            }
        }
    }

    /**
     * 根据QFilter查询数据
     */
    private static Object[] getResult(String pk, String field, IDataEntityProperty dp,
            QFilter filter, QContext ctx, DBRoute dbRoute, IDataEntityType dt) {
        // Builds "SELECT pk FROM table WHERE ..." on the property's table, including any
        // tableGroup suffix, and returns the distinct ids; numeric primary keys are read as long
        // and all others as string.
        StringBuilder sql = new StringBuilder(128);
        sql.append("/*ORM*/ ").append("SELECT ").append(pk).append(" FROM ")
                .append(getTable(dp, dt)).append(" WHERE ");
        List<Object> plist = new LinkedList<>();
        // Empty-value conditions reuse the SQL that a copy of the QFilter generates for itself,
        // with its table alias removed because this statement has no alias.
        if (filter.getValue() instanceof QEmptyValue) {
            QFilter copyFilter = filter.__copy(false);
            // (table.field is not null and table.field !='' and table.field !=?)
            QParameter qParameter = copyFilter.toQParameter(ctx);
            String parameterSql = qParameter.getSql();
            Object[] parameters = qParameter.getParameters();
            // The alias is the text before the first dot. If the SQL opens with parentheses, for
            // example "((T1.fname is null", only the part after the last "(" is kept, which gives
            // "T1".
            int index = parameterSql.indexOf(".");
            String alias = parameterSql.substring(0, index);
            if (alias.startsWith("(")) {
                int lastIndexOf = alias.lastIndexOf("(");
                alias = alias.substring(lastIndexOf+1);
            }
            // Removes every "alias." occurrence, leaving bare column names, and then copies the
            // copy's parameters in their original order.
            parameterSql = parameterSql.replace(alias+".", "");
            sql.append(parameterSql);
            for(int i=0;i<parameters.length;i++){
                plist.add(parameters[i]);
            }
        }else{
            // An "in" with an empty list returns no ids from handIn without running a query.
            if ("in".equals(filter.getCP())){
                return handIn( filter, sql, field, dbRoute, dt);
            }
            // A "not in" with an empty list excludes nothing, so "1=1" selects every row of the
            // table.
            if ("not in".equals(filter.getCP())) {
                Object[] params = getParams(filter.getValue());
                if (params.length == 0) {
                    sql.append("1=1");
                    return DB.query(dbRoute, sql.toString(), plist.toArray(),
                            rs -> parseIds(rs, dt.getPrimaryKey().getPropertyType() != String.class));
                }
            }
            handleContains(filter, dt, field, sql, plist,ctx);
        }
        
        return DB.query(dbRoute, sql.toString(), plist.toArray(),
                rs -> parseIds(rs, dt.getPrimaryKey().getPropertyType() != String.class));
    }

    /**
     * Normalises a filter value into an array. Collections and arrays are used as they are, a
     * MultiBaseDataFilterValue is unwrapped one level, and anything else, null included, becomes a
     * one-element array.
     */
    private static Object[] getParams(Object value) {
        Object[] params;
        if(value instanceof Collection){
            params = ((Collection)value).toArray();
        }else if(value instanceof Object[]){
            params = (Object[])value;
        }else if(value instanceof MultiBaseDataFilterValue) {
            Object originValue = ((MultiBaseDataFilterValue)value).getValue();
            if(originValue instanceof Collection){
                params = ((Collection)originValue).toArray();
            }else{
                params = new Object[] {originValue};
            }
        }else{
            params = new Object[] {value};
        }
        return params;
    }

    /**
     * 根据QFilter查询多语言
     */
    private static Object[] getResultLang(IDataEntityType dt, QFilter filter, String propertyName,
            String pk, String field, QContext ctx) {
        // Queries the multi-language item table, joined to the main table for GL properties, and
        // limits it to the request's language. Both table names take the locale collection's
        // tableGroup suffix.
        String mainTable = dt.getAlias();
        ICollectionProperty localeProperty = (ICollectionProperty) dt.getProperties()
                .get("multilanguagetext");
        String localeField = localeProperty.getItemType().getProperties()
                .get("localeid").getAlias();
        String langTable = localeProperty.getItemType().getAlias();
        String tableGroup = localeProperty.getTableGroup();
        if (tableGroup != null && tableGroup.length() > 0) {
            mainTable = mainTable + '_' + tableGroup;
            langTable = langTable + '_' + tableGroup;
        }
        StringBuilder sql = new StringBuilder(256);
        List<Object> plist = new LinkedList<>();

        // SELECT A.id FROM t_abcd_tmp A left join t_abcd_db_dl B on A.id = B.id where B.fname like ?
        // select A.id FROM t_abcd_tmp A left join t_abcd_db_dl B on A.id = B.id where B.localeid =? and(B.fname like ?)
        String mainTableAlias = "A";
        String langTableAlias = "B";
        String mainTableWithAlias = mainTable + " " + mainTableAlias + " ";
        String langTableWithAlias = langTable + " " + langTableAlias + " ";
        String joinField = dt.getPrimaryKey().getAlias();
        String langField = langTableAlias + "." + field;

        // For GL properties the language table is left-joined on the primary-key alias, with the
        // locale tested in the ON clause, so main rows with no row in that language still come
        // back with null language columns. Other properties select directly from the language
        // table.
        if (ORMConfiguration.isGLPropertyType(dt, propertyName)){
            // 如果是关联到多语言表的属性,必须从多语言表取值,其他的从A表中查询等于null或者为空字符串的
            sql.append("/*ORM*/ ").append("SELECT ").append(mainTableAlias).append('.').append(pk)
                    .append(" FROM ").append(mainTableWithAlias).append(" LEFT JOIN ")
                    .append(langTableWithAlias).append(" ON ").append(mainTableAlias).append(".")
                    .append(joinField).append('=').append(langTableAlias).append('.')
                    .append(joinField).append(" AND ").append(langTableAlias).append('.')
                    .append(localeField).append(" =? ").append(" WHERE ").append(" (");
            field = langField;

        } else {
            sql.append("/*ORM*/ ").append("SELECT ").append(langTableAlias).append('.').append(pk)
                    .append(" FROM ").append(langTableWithAlias).append(" WHERE ")
                    .append(langTableAlias).append('.').append(localeField).append(" =? ")
                    .append(" AND (");
            field = langField;
        }

        // The language is always the first parameter, because both SQL shapes put its ? before any
        // condition placeholder.
        plist.add(ctx.getORMHint().getLang().toString());

        // An empty value with "=" matches null, the empty string or a single space; every other
        // operator requires the opposite. The single space added below fills the trailing ?.
        if (filter.getValue() instanceof QEmptyValue) {
            if ("=".equals(filter.getCP())) {
                sql.append(langField).append(" IS NULL OR ").append(langField).append(" ='' OR ")
                        .append(langField).append("=?");
            } else {
                // ("is not null and " + field + " !='' and " + field + "!=" + "?")
                sql.append(field).append(" ");
                // Whether the '' comparison is emitted depends on ORMUtil.canJoinEmptyStringInSql
                // for this context and entity type.
                if(ORMUtil.canJoinEmptyStringInSql(ctx, dt)){
                    // 会拼接empty string
                    sql.append("is not null and ").append(field).append(" !='' and ")
                            .append(field).append("!=").append("?");
                }else{
                    sql.append("is not null and ").append(field).append("!=")
                            .append("?");
                }
                
            }
            sql.append(")");
            plist.add(" ");
        } else {

            // An "in" with an empty list returns no ids at once. A "not in" with an empty list
            // closes the open parenthesis with "1=1)" and returns every id that has a row in the
            // current language.
            if ("in".equals(filter.getCP())) {
                Object[] params = getParams(filter.getValue());
                if (params.length == 0) {
                    return new Object[0];
                }
            } else if ("not in".equals(filter.getCP())) {
                Object[] params = getParams(filter.getValue());
                if (params.length == 0) {
                    sql.append("1=1)");
                    return DB
                            .query(DBRoute.of(dt.getDBRouteKey()), sql.toString(), plist.toArray(),
                                    rs -> parseIds(rs,
                                            dt.getPrimaryKey().getPropertyType() != String.class));
                }
            }

            sql.append(field).append(" ");
            QFilterHint qFilterHint = filter.getQFilterHint();
            // Contains, starts-with and ends-with all use the type's LIKE operator, and
            // not-contains uses NOT LIKE; the pattern itself is built in joinQuestionMark.
            if (ORMUtil.isContains(qFilterHint)) {
                sql.append(ORMUtil.getLikeCP(dt));
            } else if (ORMUtil.isStartWith(qFilterHint)) {
                sql.append(ORMUtil.getLikeCP(dt));
            } else if (ORMUtil.isEndWith(qFilterHint)) { 
                sql.append(ORMUtil.getLikeCP(dt));
            } else if (ORMUtil.isNotContains(qFilterHint)) { 
                sql.append(ORMUtil.getNotLikeCP(dt));
            } else {
                sql.append(filter.getCP());
            }
            joinQuestionMark(sql, filter.getOriginValue(), plist, filter,dt);
            if (ORMUtil.isFuzzyQuery(filter.getQFilterHint())) {
                sql.append(ORMUtil.addEscapeClause(dt));
            } else {
                // Passes position 1, where handleContains passes 0, because plist already holds
                // the language at position 0.
                ORMUtil.escapeSpecialChar(filter.getCP(), dt, plist, 1, ctx.getORMHint());
            }
            sql.append(" )");
        }
        return DB.query(DBRoute.of(dt.getDBRouteKey()), sql.toString(), plist.toArray(),
                rs -> parseIds(rs, dt.getPrimaryKey().getPropertyType() != String.class));
    }

    /**
     * dt is the multi-select link table and its parent is the owning entity. Owner A is
     * left-joined to link table B on the owner's primary-key alias, and owner ids are returned, or
     * header ids when the owner is an entry.
     */
    private static Object[] getResultMulbd2(IDataEntityType dt, QFilter filter, String field,
            DBRoute dbRoute, QContext ctx) {
        String mainTable = dt.getParent().getAlias();
        String mulbdTable = dt.getAlias();
        StringBuilder sql = new StringBuilder(256);
        String mainTableAlias = "A";
        String mulbdTableAlias = "B";
        String mainTableWithAlias = mainTable + " " + mainTableAlias + " ";
        String mulbdTableWithAlias = mulbdTable + " " + mulbdTableAlias + " ";
        String fieldWithAlias = mulbdTableAlias + "." + field;
        String joinField = dt.getParent().getPrimaryKey().getAlias();
        
        // 对于单据分录上的多选基础资料属性,取单据头的主键
        String mainTablePK = joinField;
        // When the owner is an entry, the selected column from A is the alias of the header's
        // primary key.
        if (ORMConfiguration.isEntryEntityType(dt.getParent())) {
            mainTablePK = dt.getParent().getParent().getPrimaryKey().getAlias();
        } 

        sql.append("/*ORM*/ ").append("SELECT ").append(mainTableAlias).append('.')
                .append(mainTablePK).append(" FROM ").append(mainTableWithAlias).append(" LEFT JOIN ")
                .append(mulbdTableWithAlias).append(" ON ").append(mainTableAlias).append(".")
                .append(joinField).append(" = ").append(mulbdTableAlias).append('.').append(joinField)
                .append(" WHERE ");

        // The empty marker and the value "0" are both compared with the literal 0 and use no
        // parameters. With "=", IS NULL also matches owners with no link row; other operators
        // exclude those owners.
        if (filter.getValue() instanceof QEmptyValue) {
            if ("=".equals(filter.getCP())) {
                sql.append(fieldWithAlias).append(" IS NULL OR ").append(fieldWithAlias).append("=")
                        .append("0");

            } else {
                sql.append(fieldWithAlias).append(" IS NOT NULL AND ").append(fieldWithAlias)
                        .append("!=").append("0");
            }
            return DB.query(DBRoute.of(dt.getDBRouteKey()),
                    sql.toString(), null,
                    rs -> parseIds(rs, dt.getPrimaryKey().getPropertyType() != String.class));
        }else if("0".equals(String.valueOf(filter.getValue()))){
            if ("=".equals(filter.getCP())) {
                sql.append(fieldWithAlias).append("=")
                .append("0");
            } else {
                sql.append(fieldWithAlias).append("!=")
                .append("0");
            }
            return DB.query(DBRoute.of(dt.getDBRouteKey()),
                    sql.toString(), null,
                    rs -> parseIds(rs, dt.getPrimaryKey().getPropertyType() != String.class));
        }

        List<Object> plist = new LinkedList<>();

        // "in" and "not in" are handled as in getResult: an empty "in" returns no ids, and an
        // empty "not in" returns every joined row.
        if ("in".equals(filter.getCP())) {
            return handIn(filter, sql, field, dbRoute, dt);
        }
        if ("not in".equals(filter.getCP())) {
            Object[] params = getParams(filter.getValue());
            if (params.length == 0) {
                sql.append("1=1");
                return DB
                        .query(dbRoute, sql.toString(), plist.toArray(),
                                rs -> parseIds(rs,
                                        dt.getPrimaryKey().getPropertyType() != String.class));
            }
        }

        handleContains(filter, dt, field, sql, plist,ctx);

        return DB.query(dbRoute, sql.toString(), plist.toArray(),
                rs -> parseIds(rs, dt.getPrimaryKey().getPropertyType() != String.class));
    }

    /**
     * Appends " (?,?,? )" with one placeholder per value and adds the values to plist in the same
     * order; for [1,2,3] the text is " (?,?,? )". "is null" and "is not null" get no placeholders.
     * A single value under a fuzzy hint is first wrapped by ORMUtil.transferAndAppendPercent;
     * values from a collection are not.
     */
    private static void joinQuestionMark(StringBuilder sql, Object value, List<Object> plist, QFilter filter,IDataEntityType dt) {
        String cp = filter.getCP();
        if ("is not null".equals(cp) || "is null".equals(cp)) {
            return;
        }
        sql.append(" (");
        Object[] params;
        if (value instanceof Collection) {
            params = ((Collection) value).toArray();
        } else if (value instanceof Object[]) {
            params = (Object[]) value;
        } else if(value instanceof MultiBaseDataFilterValue) {
            Object originValue = ((MultiBaseDataFilterValue)value).getValue();
            if(originValue instanceof Collection){
                params = ((Collection)originValue).toArray();
            }else{
                if (ORMUtil.isFuzzyQuery(filter.getQFilterHint())) {
                    params = new Object[] {ORMUtil.transferAndAppendPercent(filter.getQFilterHint(),
                            String.valueOf(originValue), dt)};
                } else {
                    params = new Object[] {originValue};
                }
            }
        } else if (ORMUtil.isFuzzyQuery(filter.getQFilterHint())) {
            params = new Object[] {ORMUtil.transferAndAppendPercent(filter.getQFilterHint(),
                    String.valueOf(value), dt)};
        } else {
            params = new Object[] {value};
        }
        for (int i = 0; i < params.length; i++) {
            // Only the last placeholder omits the trailing comma.
            if (params.length == 1 || i >= params.length - 1) {
                sql.append("?");
            } else {
                sql.append("?,");
            }
            plist.add(params[i]);
        }
        sql.append(" )");
    }

    /**
     * Records the object that owns the filter's property in curFullObjNames and every dotted
     * prefix in allFullObjNames. For "supplier.group.name", cur gains "supplier.group", and all
     * gains "supplier.group" and "supplier". A property with no dot adds the root to cur and
     * nothing to all.
     */
    private static void addFullObjectName(QContext ctx,QFilter filter,Set<String> allFullObjNames,Set<String> curFullObjNames,String rootObjectName) {
        String filterProperty = ORMUtil.getFilterProperty(ctx, filter, rootObjectName);
        int filterDotIndex = filterProperty.lastIndexOf(".");
        if(filterDotIndex > 0){
            curFullObjNames.add(filterProperty.substring(0, filterDotIndex));
        }else{
            curFullObjNames.add(rootObjectName);
        }
        while(true){
            int index = filterProperty.lastIndexOf(".");
            if(index <=0){
                break;
            }
            String subFullObjectName = filterProperty.substring(0, index);
            allFullObjNames.add(subFullObjectName);
            filterProperty = subFullObjectName;
        }
    }

    /**
     * True only when the config switch is on, at least one nest is joined by OR, the conditions
     * touch at least two owning objects, and ORMUtil.isExistsCrossDB reports that the collected
     * objects span databases.
     */
    private static boolean isExistsCrossDBOR(QContext ctx, String rootObjectName, QFilter filter,
            Map<String, Set<DBConfig>> configs) {
        if (!ORMConfig.ENALBE_CROSSDB_OR.getBoolean()) {
            logger.info("cross db or not open ,if want to support ,please config the parameter 'orm.enable.crossdbor=true'");
            return false;
        }
        Set<String> allFullObjNames = new HashSet<>();
        Set<String> curFullObjNames = new HashSet<>();
        allFullObjNames.add(rootObjectName);
        addFullObjectName(ctx,filter,allFullObjNames,curFullObjNames,rootObjectName);
        // Every nest's property is recorded before its join type is checked, so the collected
        // names are complete even when all joins turn out to be AND.
        List<QFilterNest> nests = filter.getNests(true);
        boolean existsOR = false;
        for (QFilterNest nest : nests) {
            QFilter nestFi = nest.getFilter();
            addFullObjectName(ctx,nestFi,allFullObjNames,curFullObjNames,rootObjectName);
            if (!nest.isAnd()) {
                existsOR = true;
            }
        }
        if (!existsOR) {
            return false;
        }
        // With a single owning object, every condition sits on one object, so the OR does not need
        // splitting.
        if (curFullObjNames.size() <= 1) {
            return false;
        }
        return ORMUtil.isExistsCrossDB(ctx, rootObjectName, configs, allFullObjNames);
    }

    /**
     * Groups each condition whose object is not the root and whose database cannot share with the
     * root's, keyed by the root-prefixed owning object; "supplier.group.name" under root "bill"
     * goes under "bill.supplier.group". Conditions on the root, or on objects sharing its
     * database, stay untouched. Each grouped property is first checked against the depth limit.
     */
    private static Map<String, List<QFilter>> groupQFilterByFullObjectName(QContext ctx,String rootObjectName, QFilter filter, Map<String, Set<DBConfig>> configs) {
        Map<String, List<QFilter>> map = new HashMap<>();
        String filterProperty = ORMUtil.getFilterProperty(ctx, filter, rootObjectName);
        if (!isPropertyOfMainEntity(filterProperty)
                && !isSameDB(filterProperty, rootObjectName, configs)) {
            caculateDeep(filterProperty);
            List<QFilter> mapFilters = new ArrayList<>();
            mapFilters.add(filter);
            int index = filterProperty.lastIndexOf(".");
            String key = rootObjectName + "." + filterProperty.substring(0, index);
            map.put(key, mapFilters);
        } 
        List<QFilterNest> nests = filter.getNests(true);
        for (QFilterNest nest : nests) {
            QFilter nestFilter = nest.getFilter();
            String nestFilterProperty = ORMUtil.getFilterProperty(ctx, nestFilter, rootObjectName);
            if (!isPropertyOfMainEntity(nestFilterProperty)
                    && !isSameDB(nestFilterProperty, rootObjectName, configs)) {
                caculateDeep(nestFilterProperty);
                int index = nestFilterProperty.lastIndexOf(".");
                String nestFilterFullObjectName = rootObjectName + "."
                        + nestFilterProperty.substring(0, index);
                List<QFilter> filters = map.get(nestFilterFullObjectName);
                if (filters == null) {
                    filters = new ArrayList<>();
                    map.put(nestFilterFullObjectName, filters);
                }
                filters.add(nestFilter);
            }
        }
        return map;
    }

    /**
     * A property with no dot belongs to the root entity itself.
     */
    private static boolean isPropertyOfMainEntity(String property) {
        return !property.contains(".");
    }

    /**
     * Walks the property's prefixes from longest to shortest and requires every DBConfig of the
     * root to be sharable with every DBConfig of that prefix's object. For "supplier.group.name"
     * it checks "root.supplier.group" and then "root.supplier". A missing config set on either
     * side counts as a different database, and a property with no dot counts as the same one.
     */
    private static boolean isSameDB(String property, String rootObjectName,
            Map<String, Set<DBConfig>> configs) {
        while (true) {
            int index = property.lastIndexOf(".");
            if (index == -1) {
                return true;
            }
            String subEntityKey = rootObjectName + "." + property.substring(0, index);
            Set<DBConfig> dbConfigs = configs.get(rootObjectName);
            Set<DBConfig> propertyConfigs = configs.get(subEntityKey);
            if (dbConfigs == null || propertyConfigs == null) { 
                return false;
            }
            for (DBConfig config : dbConfigs) {
                for (DBConfig innerConfig : propertyConfigs) {
                    if (!config.canSharing(innerConfig)) {
                        return false;
                    }
                }
            }
            property = property.substring(0, index);
        }
    }

    /**
     * Entry properties read from the entry type's own table, and other properties from the table
     * of the type that declares them; a non-empty tableGroup adds "_group" to the name.
     */
    private static String getTable(IDataEntityProperty dp, IDataEntityType dt) {
        String table;
        if (ORMConfiguration.isEntryProPropertyType(dp)) {
            table = dt.getAlias();
        } else {
            table = dp.getParent().getAlias();
        }
        String tableGroup = dp.getTableGroup();
        if (tableGroup != null && tableGroup.length() > 0) {
            table = table + '_' + tableGroup;
        }
        return table;
    }

    /**
     * Collects the first column into a HashSet, so duplicate ids collapse and row order is not
     * kept. Numbers are read with getLong and strings with getString.
     */
    private static Object[] parseIds(ResultSet rs, boolean isNumber) throws Exception {
        Set<Object> list = new HashSet<>();
        if (isNumber) {
            while (rs.next()) {
                list.add(rs.getLong(1));
            }
        } else {
            while (rs.next()) {
                list.add(rs.getString(1));
            }
        }
        if (list.size() == 0) {
            return emptyIds;
        }
        Object[] ret = new Object[list.size()];
        int i = 0;
        for (Object id : list) {
            ret[i++] = id;
        }
        return ret;
    }

    /**
     * Turns a full-text (ftlike or match) condition into the ordinary condition that QMatches
     * produces, after masking the current filter. With values, the filter takes the transferred
     * property, operator and value, or the original value and hint under a fuzzy hint. If that
     * property has a dot, the filter is regrouped under its root-prefixed owner and sent back
     * through queryInDB. Without values it becomes the always-false "1 != 1".
     */
    private static void handFtlike(QContext ctx, QFilter filter, Map<String, Set<DBConfig>> configs) {
        String rootObjName = ctx.getMainEntityItem().getFullObjectName();
        QParameter qParameter = QMatches.toQParameter(ctx, rootObjName,
                new Object(), filter);
        QFilter matchTransferQFilter = qParameter.getMatchTransferQFilter();
        boolean hasParameter = hasParameter(matchTransferQFilter.getValue());
        filter.maskCurrent();
        if(hasParameter){
            if (ORMUtil.isFuzzyQuery(matchTransferQFilter.getQFilterHint())) {
                resetQFilter(filter, matchTransferQFilter.getProperty(),
                        matchTransferQFilter.getCP(), matchTransferQFilter.getOriginValue(),
                        matchTransferQFilter.getQFilterHint());
            } else {
                resetQFilter(filter, matchTransferQFilter.getProperty(),
                        matchTransferQFilter.getCP(), matchTransferQFilter.getValue(), null);
            }
            int lastDotIndex = filter.getProperty().lastIndexOf(".");
            if (lastDotIndex == -1) {
                return;
            }
            Map<String, List<QFilter>> newgroupFilter = new HashMap<>();
            List<QFilter> list = new ArrayList<>();
            list.add(filter);
            newgroupFilter.put(rootObjName + "."
                    + filter.getProperty().substring(0, lastDotIndex), list);
            queryInDB(ctx, newgroupFilter, rootObjName, configs);
        }else{
            resetQFilter(filter, "1", "!=", 1, null);
        }
    }

    /**
     * Counts values through QFilterUtil.getValueSize. If that throws, the error is logged and any
     * non-null value counts as present.
     */
    private static boolean hasParameter(Object value) {
        try {
            return QFilterUtil.getValueSize(value)>0;
        } catch (Exception e) {
            logger.error("hasParameter error",e);
            return value != null;
        }
    }

    /**
     * Moves the condition one level up. The property becomes fullObjectName without its root
     * prefix: "bill.supplier.group" gives "supplier.group", and "bill" gives "id". The operator
     * becomes "in" and the value the ids; a null or empty result becomes "1 != 1". With
     * onlySetProperty only the property changes. If the new property still has a dot and its
     * objects don't share the root's database, the group key loses its last segment and queryInDB
     * runs again.
     */
    private static void handleContinue(String fullObjectName, QFilter filter, Object[] result,
            String rootName, QContext ctx, Map<String, Set<DBConfig>> configs,
            boolean onlySetProperty) {
        int indexOf = fullObjectName.indexOf(".");
        String newProperty = fullObjectName.substring(indexOf + 1);
        if (rootName.equals(newProperty)) {
            newProperty = "id";
        }
        filter.__setProperty(newProperty);
        if (!onlySetProperty) {
            filter.__setCP("in");
            if (result == null || result.length <= 0) {
                resetQFilter(filter, "1", "!=", 1, null);
                return;
            } else {
                filter.__setValue(result);
            }
        }

        int dotIndex = newProperty.lastIndexOf(".");

        // 不是主实体属性且与主实体不在同一库时,继续到上级实体所在的库查询
        if (dotIndex > -1) {
            if (isSameDB(newProperty, rootName, configs)) {
                return;
            }
            int lastDotIndex = fullObjectName.lastIndexOf(".");
            Map<String, List<QFilter>> newgroupFilter = new HashMap<>();
            List<QFilter> list = new ArrayList<>();
            list.add(filter);
            newgroupFilter.put(fullObjectName.substring(0, lastDotIndex), list);
            queryInDB(ctx, newgroupFilter, rootName, configs);
        }

    }

    /**
     * Climbs parents while the type is an entry entity, so an entry, or an entry's entry, uses its
     * header's route key.
     */
    private static DBRoute getDBroute(IDataEntityType dt) {
        IDataEntityType billRootDT = dt;
        while (ORMConfiguration.isEntryEntityType(billRootDT)) {
            billRootDT = billRootDT.getParent();
        }
        return DBRoute.of(billRootDT.getDBRouteKey());
    }

    /**
     * Chooses the SQL shape. Multi-select base data types use the link-table query. Multi-language
     * properties use the language-table query, unless single-language mode is on and the property
     * is a GL property. Everything else uses the plain table query.
     */
    public static Object[] query(String property, String pk, String field, IDataEntityProperty dp,
            QFilter filter, QContext ctx, DBRoute dbRoute, IDataEntityType dt) {
        Object[] result;
        if (ORMConfiguration.isMulBasedata(dt)) {
            result = getResultMulbd2(dt, filter, field, dbRoute, ctx);
        } else if (ORMConfiguration.isMultiLangPropertyType(dp)) {
            if (ORMConfiguration.useSingleLang() && ORMConfiguration.isGLPropertyType(dt, property)) {
                result = getResult(pk, field, dp, filter, ctx, dbRoute, dt);
            } else {
                result = getResultLang(dt, filter, property, pk, field, ctx);
            }
        } else {
            result = getResult(pk, field, dp, filter, ctx, dbRoute, dt);
        }
        return result;
    }

    /**
     * Drops up to subStrCount trailing segments; for example subStr("a.b.c", 2, ".") gives "a".
     */
    private static String subStr(String oldStr, int subStrCount, String splitChar) {
        int count = 0;
        while (true) {
            int index = oldStr.lastIndexOf(splitChar);
            // Stops early and returns what is left when there is no separator or the separator is
            // at position 0, so "a" with a count of 1 stays "a".
            if (index <= 0) {
                return oldStr;
            } else {
                oldStr = oldStr.substring(0, index);
            }
            if (++count == subStrCount) {
                return oldStr;
            }
        }
    }

    /**
     * The empty marker or a value printing as "0" gives null, which means move the property only.
     * Null gives an empty array, which leads to "1 != 1". Arrays pass through, collections are
     * copied into an array, and a single value is wrapped.
     */
    private static Object[] getValue(Object value) {
        Object[] ids;
        if (value == QEmptyValue.value || "0".equals(String.valueOf(value))) {
            ids = null;
        } else if (value == null) {
            ids = new Object[0];
        } else if (value instanceof Object[]) {
            ids = (Object[]) value;
        } else if (value instanceof Collection) {
            Collection<?> collection = (Collection<?>) value;
            ids = collection.toArray(new Object[collection.size()]);
        } else {
            ids = new Object[] {value};
        }
        return ids;
    }


    /**
     * Appends "field op (?...)". Contains, starts-with and ends-with all use LIKE, not-contains
     * uses NOT LIKE, and any other condition uses the filter's own operator. Fuzzy hints add the
     * type's escape clause; for other conditions special characters in plist are escaped starting
     * from position 0.
     */
    private static void handleContains(QFilter filter, IDataEntityType dt, String field, StringBuilder sql,
                                       List<Object> plist,QContext ctx) {
        QFilterHint qFilterHint = filter.getQFilterHint();
        if (ORMUtil.isContains(qFilterHint)) {
            sql.append(field).append(" ").append(ORMUtil.getLikeCP(dt));
        } else if (ORMUtil.isStartWith(qFilterHint)) {
            sql.append(field).append(" ").append(ORMUtil.getLikeCP(dt));
        } else if (ORMUtil.isEndWith(qFilterHint)) {
            sql.append(field).append(" ").append(ORMUtil.getLikeCP(dt));
        } else if (ORMUtil.isNotContains(qFilterHint)) {
            sql.append(field).append(' ').append(ORMUtil.getNotLikeCP(dt));
        } else {
            sql.append(field).append(" ").append(filter.getCP());
        }
        joinQuestionMark(sql, filter.getOriginValue(), plist, filter,dt);
        if (ORMUtil.isFuzzyQuery(filter.getQFilterHint())) {
            sql.append(ORMUtil.addEscapeClause(dt));
        } else {
            ORMUtil.escapeSpecialChar(filter.getCP(), dt, plist, 0, ctx.getORMHint());
        }
    }

    /**
     * Puts the built SELECT prefix into a SqlBuilder and lets appendIn add the field's IN clause
     * for the values; an empty list returns an empty result without a query.
     */
    private static Object[] handIn(QFilter filter, StringBuilder sql, String field, DBRoute dbRoute, IDataEntityType dt) {
        Object[] params = getParams(filter.getValue());
        if (params.length == 0) {
            return new Object[0];
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(sql.toString(), new Object[0]);
        sqlBuilder.appendIn(field, params);
        return DB.query(dbRoute, sqlBuilder,
                rs -> parseIds(rs, dt.getPrimaryKey().getPropertyType() != String.class));
    }

    /**
     * A null hint leaves the filter's existing hint in place. Called with ("1", "!=", 1), it
     * produces a condition that never holds.
     */
    private static void resetQFilter(QFilter filter, String prperty, String cp, Object value,
            QFilterHint hint) {
        filter.__setProperty(prperty);
        filter.__setCP(cp);
        filter.__setValue(value);
        if (hint != null) {
            filter.setQFilterHint(hint);
        }
    }

    /**
     * Measures depth as the number of dots minus one and throws ORMException once it exceeds the
     * tenant's CROSSDB_OR_DEEPTH. With a limit of 1, "a.b.c" reaches depth 1 and passes, while
     * "a.b.c.d" reaches depth 2 and fails.
     */
    private static void caculateDeep(String filterProperty) {
        String origionProperty = filterProperty;
        int index = filterProperty.lastIndexOf(".");
        if (index < 0) {
            return;
        }
        filterProperty = filterProperty.substring(0, index);
        int deep = 0;
        while (true) {
            index = filterProperty.lastIndexOf(".");
            if (index < 0) {
                return;
            }
            filterProperty = filterProperty.substring(0, index);
            deep++;
            if (deep > ORMConfig.CROSSDB_OR_DEEPTH
                    .getInt(RequestContext.get().getTenantId())) {
                throw new ORMException(ORMException.crossDBOrDeepth,
                        "The property's deepth exceed the maxsize in crossdb or query。 QFilter "
                                + "propertyName:[" + origionProperty + "].");
            }
        }
    }

}
