/*
 * Rewrites query filters whose property path passes through multi-valued basedata fields, so that
 * conditions the ORM cannot express directly become conditions on owning-row ids. For exists and
 * not exists it shortens the path to the multi-basedata object. For !=, <>, not in and not like it
 * runs the positive form of the condition against the database and walks the matched ids up the
 * path one level at a time. It then collects the owning ids from the multi-basedata table and
 * turns the filter into "owner id not in those ids". apply is the entry point and changes the
 * filter and its nests in place; the helpers build SQL and run it through DB.query, sharing the
 * root name and QContext held by the instance.
 */
package kd.bos.orm.query.multi;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.NotLikeHint;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterHint;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.util.CollectionUtils;

/**
 * Implements Function so that it can be applied to a query's filters; apart from its two
 * constructor-set fields it keeps no state between calls.
 */
public class QFilterMulBasedataPropTransFunction implements Function<QFilter, QFilter> {

	/**
	 * Name of the query's root entity. Paths that don't start with it plus a dot are prefixed with
	 * it before ctx lookup, and rewritten paths are made relative to it again.
	 */
	private String rootObjName;

	/**
	 * Resolves entity items by full path and supplies the ORM hint, which picks the database route
	 * and the current language.
	 */
	private QContext ctx;

    public QContext getCtx() {
        return ctx;
    }

    /**
     * Shared zero-length result that parseField returns when no rows come back, so callers test
     * the length rather than null.
     */
    private final static Object[] emptyIds = new Object[0];
	
	/**
	 * EntryProp is loaded by name; getField uses it to recognise entry properties.
	 */
	private final static Class<?> entryProp;
	
	static {
		// A missing class makes class initialisation fail with a RuntimeException, so no instance
		// can be created without it.
		try {
			entryProp = Class.forName("kd.bos.entity.property.EntryProp");
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
	
	public QFilterMulBasedataPropTransFunction(String rootObjName, QContext ctx) {
		super();
		this.rootObjName = rootObjName;
		this.ctx = ctx;
	}

	/**
	 * Handles the top filter first, then each nest returned by getNests(true); a nest's own nests
	 * are not visited by this loop. A null filter is returned unchanged, and any other filter is
	 * returned as the same object after in-place changes.
	 */
	@Override
	public QFilter apply(QFilter filter) {
		if(filter != null) {

            handleProperty(filter);

            // 遍历嵌套过滤条件
			List<QFilter.QFilterNest> nests = filter.getNests(true);
			if (!CollectionUtils.isEmpty(nests)) {
				for (QFilter.QFilterNest nest : nests) {
					handleProperty(nest.getFilter());
				}
			}
		}
		return filter;
	}
	
    private void handleProperty(QFilter filter) {
        // For exists and not exists, the last segment of the path is dropped. If the remaining
        // path resolves to an item that has a multi-basedata item, the filter is pointed at that
        // shorter path, e.g. "a.b.c" becomes "a.b".
        if("exists".equalsIgnoreCase(filter.getCP()) || "not exists".equalsIgnoreCase(filter.getCP())) {
            String property = filter.getProperty();
            int i = property.lastIndexOf(".");
            if(i > 0) {
                String fullObjectName;
                property = property.substring(0, i);
                // Paths may be written with or without the root prefix. Both forms give the same
                // full name for the ctx lookup, while the stored property keeps the caller's form.
                if(!property.startsWith(this.rootObjName + ".")) {
                    fullObjectName = this.rootObjName + "." + property;
                } else {
                    fullObjectName = property;
                }
                EntityItem entityItem = this.ctx.getEntityItem(fullObjectName);
                EntityItem mulBaseDataEntityItem = ORMUtil.getMulBaseDataEntityItem(entityItem);
                if(mulBaseDataEntityItem != null) {
                    filter.__setProperty(property);
                }
            }
        }
        // Negative comparisons are inverted. The positive condition finds matching ids, and the
        // filter is rewritten to exclude every owner that holds any matching value, instead of
        // testing each value on its own.
        if("!=".equalsIgnoreCase(filter.getCP()) 
        		|| "<>".equalsIgnoreCase(filter.getCP())
        		|| "not in".equalsIgnoreCase(filter.getCP())
        		|| "not like".equalsIgnoreCase(filter.getCP())) {

        	int i = filter.getProperty().lastIndexOf(".");
            // A property with no dot, or a dot only at position 0, has no parent object to
            // resolve, so the filter is left untouched.
            if (i <= 0) {
                return;
            }
            String fullObjectName = filter.getProperty().substring(0, i).startsWith(this.rootObjName + ".") ? filter.getProperty().substring(0, i) : this.rootObjName + "." + filter.getProperty().substring(0, i);
            EntityItem fullEntityItem = this.ctx.getEntityItem(fullObjectName);//主字段可能是一个子表，全量
            List<EntityItem> mulBaseDataEntityItemList = ORMUtil.getAllMulBaseDataEntityItem(fullEntityItem);
            // With no multi-basedata item on the path, the filter needs no rewrite.
            if (mulBaseDataEntityItemList.size() == 0) {
                return;
            }
            EntityItem mulBaseDataEntityItem = mulBaseDataEntityItemList.get(mulBaseDataEntityItemList.size() - 1);//取最末尾亦即是嵌套子表的子表、主表子表的根

            IDataEntityType dt = fullEntityItem.entityType;
            // dp is looked up by the last path segment on the parent path's entity type. It is
            // null when that segment is not a declared property.
            IDataEntityProperty dp = dt.getProperties().get(filter.getProperty().substring(filter.getProperty().lastIndexOf(".") + 1));
            // A path whose parent is itself the single multi-basedata level is left as it is.
            if (mulBaseDataEntityItemList.size() == 1 && ORMConfiguration.isMulBasedata(dt)) {
                return;
            }
            // With no declared property, a nested multi-basedata level falls back to its parent's
            // primary key as the column to match. In any other case the filter is left unchanged.
            if(Objects.isNull(dp)){
                boolean curMulti = ORMConfiguration.isMulBasedata(dt);
                if (mulBaseDataEntityItemList.size() > 1 && curMulti){
                    dp = dt.getParent().getPrimaryKey();
                }else {
                    return;
                }
            }
            // transCp gives the positive operator, e.g. "not like" gives "like" and "<>" gives
            // "=".
            String cp = transCp(filter.getCP());
            String propertyName = filter.getProperty().substring(filter.getProperty().lastIndexOf(".")+1);
            // ids are the rows matching the positive condition, already carried up the path by
            // getMultiBasedataIds.
            Object[] ids = getMultiBasedataIds(fullObjectName, dt, dp, cp, filter.getOriginValue(), propertyName,filter);

            if(ids.length > 0) {
                IDataEntityType relDt = mulBaseDataEntityItem.entityType;
                DBRoute relDbRoute = ORMUtil.getRoute(this.ctx.getORMHint(), relDt);

                // 子子表也需要到parent中找主表的ID，如生产用料清单值分录
                IDataEntityType parentDt = relDt.getParent();

                // Reads the multi-basedata table and selects the key that getResult picks for
                // parentDt from every row whose fbasedataid is among ids. That key is parentDt's
                // primary key, or its first non-multi-basedata ancestor's key when parentDt is
                // itself multi-basedata.
                Object[] billIds = getResult(parentDt, relDt.getAlias(), "fbasedataid", "in", ids, relDbRoute,filter);

                // The owner path is the item's full name minus its last segment, made relative to
                // the root. With root "bill", the item "bill.entry.mul" gives "entry.id" and
                // "bill.mul" gives "id"; a path that doesn't start with the root name is kept as
                // it is.
                String newProperty = mulBaseDataEntityItem.getFullObjectName().substring(0, mulBaseDataEntityItem.getFullObjectName().lastIndexOf("."));
                if (newProperty.startsWith(this.rootObjName)) {
                    if (newProperty.equals(this.rootObjName)) {
                        newProperty = "id";
                    }
                    else {
                        newProperty = newProperty.substring(newProperty.indexOf(".") + 1) + ".id";
                    }
                }
                // When owners are found, the filter becomes "owner id not in owners". When there
                // are no owners, or no positive matches at all, the filter is masked through
                // maskCurrent instead.
                if(billIds.length > 0) {
                    filter.__setProperty(newProperty);
                    filter.__setCP("not in");
                    filter.__setValue(billIds);
                }
                else {
                    filter.maskCurrent();
                }
            }
            else {
                filter.maskCurrent();
            }

            //key为 <>，直接忽略，如果当前fbasedataid 为多基础资料引用，则内部嵌套的过滤 在子方法 getMultiBasedataIds 中已经分别处理成 not in
            if(!"<>".equalsIgnoreCase(filter.getCP())){
                // 处理嵌套过滤条件
                for(QFilter.QFilterNest nest : filter.getNests(true)) {
                    // Nest paths are turned into full names the same way as above. Each nest whose
                    // path equals, ignoring case, the full name of any multi-basedata item on this
                    // path is masked. The test reads the current CP, which is "not in" after a
                    // rewrite, so a masked "<>" filter skips this loop.
                    String filterFullObjectName = nest.getFilter().getProperty().startsWith(rootObjName + ".")?nest.getFilter().getProperty():(this.rootObjName + "." + nest.getFilter().getProperty());
                    for(EntityItem entityItem :ORMUtil.getAllMulBaseDataEntityItem(fullEntityItem)){
                        if(filterFullObjectName.equalsIgnoreCase(entityItem.getFullObjectName())){
                            nest.maskCurrent();
                        }
                    }
                }
            }
        }
    }

    /**
     *
     * @param dp 目标查询字段，如果有支持多语言，fbasedataid 对应的多语言字段
     */
    private Object[] getMultiBasedataIds(String fullObjectName, IDataEntityType dt, IDataEntityProperty dp, String cp, Object value, String propertyName,QFilter filter) {
        // field is the column matched against value; for entry properties, getField swaps in the
        // parent's primary key.
        String field = getField(dp);

        Object[] ids;
        DBRoute route = ORMUtil.getRoute(this.ctx.getORMHint(), dt);
        // Multi-language properties are read from the main table only when single-language mode is
        // on and the property is a GL type. Otherwise getResultLang filters the language table for
        // the hint's current language.
        if (ORMConfiguration.isMultiLangPropertyType(dp)) {
            if (ORMConfiguration.useSingleLang() && ORMConfiguration.isGLPropertyType(dt, propertyName)) { //单语言
                ids = getResult(dt, getTable(dp), field, cp, value, route,filter);
            } else {
                ids = getResultLang(this.ctx, dt, propertyName, field, cp, value,this.ctx.getORMHint().getLang().toString(),filter);
            }
        } else {
            ids = getResult(dt, getTable(dp), field, cp, value, route,filter);
        }
        // With no match, the method returns the shared empty array without calling dfs.
        if (ids.length <= 0) {
            return ids;
        }

        if (fullObjectName.endsWith("fbasedataid") && ORMUtil.getAllMulBaseDataEntityItem(this.ctx.getEntityItem(fullObjectName)).size() == 1) { //该值是第一层子表的添加的id后缀 且查起点只有一个多基础资料的最底
            return ids;
        }

        // In all other cases dfs carries the ids level by level toward the root.
        return dfs(fullObjectName, ids,filter);
    }

    /**
     * Recursively maps the ids of the object at fullObjectName to the ids of its parent object,
     * dropping one path segment per call. It stops when the ids run out, the first-level
     * fbasedataid rule holds, or the path has no dot left. E.g. material ids for
     * "root.entry.material" become entry ids for "root.entry", then root ids, then the recursion
     * stops at "root".
     */
    private Object[] dfs(String fullObjectName, Object[] ids,QFilter filter) {
        if (ids.length <= 0) {
            return ids;
        }

        if (fullObjectName.endsWith("fbasedataid") && ORMUtil.getAllMulBaseDataEntityItem(this.ctx.getEntityItem(fullObjectName)).size() == 1) { //该值是第一层子表的添加的id后缀 且查起点只有一个多基础资料的最底
            return ids;
        }

        // A path with no dot is the root object, which ends the recursion.
        if (!fullObjectName.contains(".")) {
            return ids;
        }

        String newfullObjectName = fullObjectName.substring(0, fullObjectName.lastIndexOf("."));
        IDataEntityType dt = this.ctx.getEntityItem(newfullObjectName).entityType;
        String propertyName = fullObjectName.substring(fullObjectName.lastIndexOf(".") + 1);
        IDataEntityProperty dp = dt.getProperties().get(propertyName);
        String field = getField(dp);
        // In that case the match column becomes getMultiPrimaryKey of the parent type rather than
        // the property's own column.
        if (ORMConfiguration.isMulBasedataProp(dp)) { //自己是多基础资料
            field = getMultiPrimaryKey(dt);
        }
        DBRoute route = ORMUtil.getRoute(this.ctx.getORMHint(), dt);

        // The same language rule as in getMultiBasedataIds applies, always with "in" on the
        // current ids.
        if (ORMConfiguration.isMultiLangPropertyType(dp)) {
            if (ORMConfiguration.useSingleLang() && ORMConfiguration.isGLPropertyType(dt, propertyName)) { //单语言
                ids = getResult(dt, getTable(dp), field, "in", ids, route,filter);
            } else {
                ids = getResultLang(this.ctx, dt, propertyName, field, "in", ids,this.ctx.getORMHint().getLang().toString(),filter);
            }
        } else {
            ids = getResult(dt, getTable(dp), field, "in", ids, route,filter);
        }

        return dfs(newfullObjectName,ids,filter);
    }

    /**
     *
     * @param cp 这里只能取 in , like, =
     */
    private Object[] getResult(IDataEntityType dt, String tableName, String whereField, String cp, Object value, DBRoute dbRoute,QFilter filter) {
        // 查找本级得id
        String selectField = dt.getPrimaryKey().getAlias();
        // Returns the distinct ids of dt for rows in tableName where whereField matches value
        // under cp. Multi-basedata types select the owner key from getMultiPrimaryKey instead of
        // their own primary key.
        if (ORMConfiguration.isMulBasedata(dt)) {
            selectField = getMultiPrimaryKey(dt);
        }
        // The primary key's Java type decides whether parseField reads longs or strings.
        Class<?> selectFieldType = dt.getPrimaryKey().getPropertyType();

        StringBuilder sql = new StringBuilder(128);
        sql.append("/*ORM*/ ").append("SELECT ").append(selectField).append(" FROM ").append(tableName).append(" WHERE ");


        List<Object> plist = new LinkedList<>();

        //判断当前value是否为QEmptyValue类型
        if (value instanceof QEmptyValue) {

            //新复制一个filter
            QFilter copyFilter = filter.__copy(false);
            // For an empty value, the where clause comes from the filter's own SQL instead of
            // whereField and cp. A copy is rendered with toQParameter, and its parameters are
            // added in order.
            QParameter qParameter = copyFilter.toQParameter(ctx);
            String parameterSql = qParameter.getSql();
            Object[] parameters = qParameter.getParameters();

            // The alias is the text between the first character and the first dot, trimmed, and
            // every "alias." is then removed: "(A.fname = ?)" gives "A" and leaves "(fname = ?)".
            int index = parameterSql.indexOf(".");
            String alias = parameterSql.substring(0, index).substring(1).trim();

            parameterSql = parameterSql.replace(alias+".","");

            sql.append(parameterSql);

            for(int i=0;i<parameters.length;i++){
                plist.add(parameters[i]);
            }
        } else {
            sql.append(whereField).append(" ");
            QFilterHint qFilterHint = filter.getQFilterHint();
            // Contains, starts-with and ends-with hints use the database-specific like operator. A
            // not-contains hint does so only when the positive operator is "like"; otherwise cp is
            // used as given.
            if(ORMUtil.isContains(qFilterHint) || ORMUtil.isStartWith(qFilterHint) || ORMUtil.isEndWith(qFilterHint)){
                sql.append(ORMUtil.getLikeCP(dt));
            }else if(ORMUtil.isNotContains(qFilterHint) && cp.equals("like")){
                sql.append(ORMUtil.getLikeCP(dt));
            }else{
                sql.append(cp);
            }

            if ("in".equals(cp)) { //in 要批量处理
                // The "in" case builds a new statement through SqlBuilder.appendIn and queries at
                // once, so the text collected in sql is not used for it.
                SqlBuilder sqlBuilder = new SqlBuilder();
                sqlBuilder.append("/*ORM*/ ").append("SELECT ").append(selectField).append(" FROM ").append(tableName).append(" WHERE ");
                Object[] params = getParams(value);
                sqlBuilder.appendIn(whereField, params);
                return DB.query(dbRoute, sqlBuilder, rs -> {
                    return parseField(rs, selectFieldType != String.class);
                });
            }

            appendWhereCondition(dt, sql, value, plist, cp);

            // With a NotLikeHint, each parameter is rewritten by transferAndAppendPercent and an
            // escape clause is added. Otherwise special characters are escaped from index 0, since
            // this query has no leading parameters.
            if(filter.getQFilterHint() != null && filter.getQFilterHint() instanceof NotLikeHint){
                for(int i=0;i<plist.size();i++){
                    plist.set(i,ORMUtil.transferAndAppendPercent(filter.getQFilterHint(),String.valueOf(plist.get(i)),dt));
                }
                sql.append(ORMUtil.addEscapeClause(dt));
            }else{
                ORMUtil.escapeSpecialChar(cp, dt, plist, 0, this.ctx.getORMHint());
            }
        }

        return DB.query(dbRoute, sql.toString(), plist.toArray(), rs -> {
            return parseField(rs, selectFieldType != String.class);
        });
    }

    /**
     * 多语言版本
     */
    private Object[] getResultLang(QContext ctx, IDataEntityType dt, String propertyName, String whereField, String cp, Object value, String lang,QFilter filter) {
        // Has the same result shape as getResult, but the condition is tested on the language
        // table for one locale.
        String selectField = dt.getPrimaryKey().getAlias();
        if (ORMConfiguration.isMulBasedata(dt)) {
            selectField = getMultiPrimaryKey(dt);
        }
        Class<?> selectFieldType = dt.getPrimaryKey().getPropertyType();

        String mainTable = dt.getAlias();
        // The language table, locale column and main table come from the "multilanguagetext"
        // collection property. A non-empty table group suffixes both table names with "_" plus the
        // group.
        ICollectionProperty localeProperty = (ICollectionProperty) dt.getProperties().get("multilanguagetext");
        String localeField = localeProperty.getItemType().getProperties().get("localeid").getAlias();
        String langTable = localeProperty.getItemType().getAlias();
        String tableGroup = localeProperty.getTableGroup();
        if (tableGroup != null && tableGroup.length() > 0) {
            mainTable = mainTable + '_' + tableGroup;
            langTable = langTable + '_' + tableGroup;
        }

        StringBuilder sql = new StringBuilder(256);
        List<Object> plist = new LinkedList<>();

        String mainTableAlias = "A";
        String langTableAlias = "B";
        String mainTableWithAlias = mainTable + " " + mainTableAlias + " ";
        String langTableWithAlias = langTable + " " + langTableAlias + " ";
        String joinField = dt.getPrimaryKey().getAlias();
        String langField = langTableAlias + "." + whereField;

        // 判断属性是否为通用多语言属性，不是则用多语言表，是的话判断是否开启单语言，开启就用主表
        if (ORMConfiguration.isGLPropertyType(dt, propertyName)) { // 主表+多语言表
            // GL properties select the main table's key through a left join to the language row
            // for the given locale; other properties select straight from the language table. Both
            // forms leave a parenthesis open that is closed after the condition, and both test the
            // language column B.whereField.
            sql.append("/*ORM*/ ").append("SELECT ").append(mainTableAlias).append('.').append(selectField).append(" FROM ").append(mainTableWithAlias).append(" LEFT JOIN ").append(langTableWithAlias)
                    .append(" ON ").append(mainTableAlias).append(".").append(joinField).append('=').append(langTableAlias).append('.').append(joinField).append(" AND ").append(langTableAlias).append('.')
                    .append(localeField).append(" =? ").append(" WHERE ").append(" (");

            whereField = langField;
        } else {
            sql.append("/*ORM*/ ").append("SELECT ").append(langTableAlias).append('.').append(selectField).append(" FROM ").append(langTableWithAlias).append(" WHERE ").append(langTableAlias)
                    .append('.').append(localeField).append(" =? ").append(" AND (");
            whereField = langField;
        }
        // The locale is always the first parameter, which is why the escaping and NotLikeHint loop
        // below start at index 1.
        plist.add(lang);
        // 查询where的value是空字符的情况,补空格
        if (value instanceof QEmptyValue) {
            // An empty value with "=" matches null, an empty string or a single space. Any other
            // operator requires not null and not equal to a single space, plus not equal to ''
            // where canJoinEmptyStringInSql allows it. The single space is the one parameter added
            // after the locale.
            if ("=".equals(cp)) { // 等于空字符,则判断是否为空
                sql.append(whereField).append(" IS NULL OR ").append(whereField).append(" ='' OR ").append(langField).append("=?");
            } else {
                sql.append(whereField).append(" ");
                //判断是否可以支持 !='', 即为空,sqlserver没办法比较null 和 ''
                if (ORMUtil.canJoinEmptyStringInSql(ctx, dt)) { //oracle 情况会等同于 is null
                    sql.append("is not null and ").append(whereField).append(" !='' and ").append(whereField).append("!=")
                            .append("?");
                } else {
                    sql.append("is not null and ").append(whereField).append("!=").append("?");
                }
            }
            sql.append(")");
            plist.add(" ");
        } else {
            sql.append(whereField).append(" ");
            QFilterHint qFilterHint = filter.getQFilterHint();
            if(ORMUtil.isContains(qFilterHint) || ORMUtil.isStartWith(qFilterHint) || ORMUtil.isEndWith(qFilterHint)){
                sql.append(ORMUtil.getLikeCP(dt));
            }else if(ORMUtil.isNotContains(qFilterHint) && cp.equals("like")){
                sql.append(ORMUtil.getLikeCP(dt));
            }else{
                sql.append(cp);
            }
            appendWhereCondition(dt, sql, value, plist, cp);
            sql.append(" )");
            if(filter.getQFilterHint() != null && filter.getQFilterHint() instanceof NotLikeHint){
                for(int i=1;i<plist.size();i++){
                    plist.set(i,ORMUtil.transferAndAppendPercent(filter.getQFilterHint(),String.valueOf(plist.get(i)),dt));
                }
                sql.append(ORMUtil.addEscapeClause(dt));
            }else{
                ORMUtil.escapeSpecialChar(cp, dt, plist, 1, ctx.getORMHint());
            }
        }

        DBRoute route = ORMUtil.getRoute(this.ctx.getORMHint(), dt);
        return DB.query(route, sql.toString(), plist.toArray(), rs -> {
            return parseField(rs, selectFieldType != String.class);
        });
    }

    /**
     * EntryProp 连表使用父链接id
     */
    private static String getField(IDataEntityProperty dp) {
        if (entryProp.isAssignableFrom(dp.getClass())) {
            return dp.getParent().getPrimaryKey().getAlias();
        }
        // Other properties use their own column alias.
        return dp.getAlias();
    }

    /**
     * 根据该单据中多基础id获取其多基础资料主键id
     */
    private static String getMultiPrimaryKey(IDataEntityType dt) {
        // Climbs the parent types while they are multi-basedata and returns the primary key alias
        // of the first one that is not. If the chain ends first, dt's own primary key alias is
        // returned, e.g. a multi-basedata table whose parent is a bill yields the bill's key.
        String primaryKey = dt.getPrimaryKey().getAlias();
        IDataEntityType parent = null;
        while ((parent = dt.getParent()) != null) {
            boolean mulBasedata = ORMConfiguration.isMulBasedata(parent);
            if (!mulBasedata) {
                primaryKey = parent.getPrimaryKey().getAlias();
                break;
            }
            dt = parent;
        }
        return primaryKey;
    }

    /**
     * Appends the value part after the operator. For "=" and "like" it adds one placeholder, plus
     * the escape clause for like. Any other operator gets a parenthesised list with one
     * placeholder per element of a collection, array or single value, so three values give " ( ?,
     * ?, ?  )". Parameters go into plist in the same order as the placeholders.
     */
    private static void appendWhereCondition(IDataEntityType dt, StringBuilder sql, Object value, List<Object> plist, String cp) {
        if (!"like".equalsIgnoreCase(cp) && !"=".equalsIgnoreCase(cp)) {
            sql.append(" (");
            Object[] params;
            if (value instanceof Collection) {
                params = ((Collection<?>) value).toArray();
            } else if (value instanceof Object[]) {
                params = (Object[]) value;
            } else {
                params = new Object[] {value};
            }
            for (int i = 0; i < params.length; i++) {
                if (params.length == 1 || i >= params.length - 1) {
                    sql.append(" ? ");
                } else {
                    sql.append(" ?,");
                }
                plist.add(params[i]);
            }
            sql.append(" )");
        } else {
            sql.append(" ? ");
            plist.add(value);
            if ("like".equalsIgnoreCase(cp)) {
                sql.append(ORMUtil.addEscapeClause(dt));
            }
        }
    }

    /**
     * Turns value into an array the same way appendWhereCondition does: collections via toArray,
     * arrays used directly, anything else wrapped.
     */
    private static Object[] getParams(Object value) {
        Object[] params;
        if (value instanceof Collection) {
            params = ((Collection<?>) value).toArray();
        } else if (value instanceof Object[]) {
            params = (Object[]) value;
        } else {
            params = new Object[] {value};
        }
        return params;
    }

    /**
     * Gives the table of the property's owning type, with "_" and the table group appended when
     * one is set: parent "t_x" with group "a" gives "t_x_a".
     */
    private static String getTable(IDataEntityProperty dp) {
        String table = dp.getParent().getAlias();
        String tableGroup = dp.getTableGroup();
        if(tableGroup != null && tableGroup.length() > 0) {
            table = table + '_' + tableGroup;
        }
        return table;
    }

    /**
     * Reads column 1 as long or string into a HashSet, so duplicate ids collapse and the order of
     * the returned array is not defined. No rows yield the shared emptyIds.
     */
    private static Object[] parseField(ResultSet rs, boolean isNumber) throws Exception {
        Set<Object> list = new HashSet<>();
        if(isNumber) {
            while(rs.next()) {
                list.add(rs.getLong(1));
            }
        }
        else {
            while(rs.next()) {
                list.add(rs.getString(1));
            }
        }
        if(list.size() == 0) {
            return emptyIds;
        }
        Object[] ret = new Object[list.size()];
        int i = 0;
        for(Object id : list) {
            ret[i++] = id;
        }
        return ret;
    }
    
    /**
     * Maps a negative operator to its positive form, lowercasing with English rules so the default
     * locale cannot alter the letters. "!=" and "<>" give "=", "not in" gives "in", "not like"
     * gives "like", and anything else gives "".
     */
    private static String transCp(String cp) {
    		String ret = null;
    		cp = cp.toLowerCase(Locale.ENGLISH);
    		switch(cp) {
    			case "!=":
    			case "<>":
    				ret = "=";
    				break;
    			case "not in":
    				ret = "in";
    				break;
    			case "not like":
    				ret = "like";
    				break;
    			default:
    				ret = "";
    		}
    		
    		return ret;
    }
}
