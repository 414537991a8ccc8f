/*
 * Turns keyword-search filters (operator "ftlike" or "match") into ordinary ORM filters. A match
 * filter carries an encoded list of properties and search values as its value. toQParameter
 * decodes it, groups the properties by the object path they belong to, and passes each group to
 * createQFilter. createQFilter either resolves the words through an external full-text,
 * custom-sync or DTS-backed ES search that returns primary keys, which become an "in" filter, or
 * falls back to like filters on the columns themselves. The group filters are ORed and stored on
 * the resulting QParameter. Using the external search depends on system properties, a tenant list
 * kept by the static block, the entity's synced field list and id-count limits, and each refusal
 * reason is logged.
 */
package kd.bos.orm.query.fulltext;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bundle.BosRes;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.fulltext.FTCompare;
import kd.bos.fulltext.FTDataType;
import kd.bos.fulltext.FTFilter;
import kd.bos.fulltext.FTRowData;
import kd.bos.fulltext.FTValue;
import kd.bos.fulltext.FullTextFactory;
import kd.bos.fulltext.FullTextQuery;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.lang.Lang;
import kd.bos.limiter.exception.AcquireFailedException;
import kd.bos.limiter.impl.ConcurrencyLimiter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.datasync.DtsAccountPower;
import kd.bos.orm.datasync.agent.DataSyncAgent;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;
import kd.bos.orm.datasync.query.DtsQueryFactory;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.ORMException;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterHint;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

public class QMatches {
	private static Log logger = LogFactory.getLog(QMatches.class);
	/**
	 * Tenant ids allowed to search through ES when the quicksearch system parameter is unset; the
	 * configuration listener below only ever adds ids, it never removes them.
	 */
	private static Set<String> TENANTIDS = ConcurrentHashMap.newKeySet();
	
	/**
	 * Passed as both arguments to ConcurrencyLimiter.acquire in getAllIdFromES.
	 */
	private static final String ES_QUERY_LIMIT_SCENE = "quicksearch_es_query_limit";
	/**
	 * Pseudo property names put in the property slot of a match filter: with "1" each value is
	 * matched whole, with "2" each value is split on spaces into words (see splitMultiValue).
	 */
	public static final String MATCH_SINGLE_VALUE_PROPERTIES_SOLT = "1";
	public static final String MATCH_MULTI_VALUE_PROPERTIES_SOLT = "2";

	static {
		try {
			// Registers a listener on quicksearch.tenantids; every non-empty comma-separated id is
			// added to TENANTIDS, so ids dropped from the setting stay in the set.
			ConfigurationUtil.observeString("quicksearch.tenantids", null, value ->
					{
						if (StringUtils.isNotEmpty(value)) {
							if(TENANTIDS==null) {
								TENANTIDS = ConcurrentHashMap.newKeySet();
							}
							String[] tenantIds = value.split(",");
							for (String id : tenantIds) {
								if (StringUtils.isNotEmpty(id)) {
									TENANTIDS.add(id);
								}
							}
						}
					}
			);
		}catch (Throwable e) {
			// A registration failure is only logged, so class loading still succeeds and TENANTIDS
			// stays empty.
			logger.error("init quicksearch.tenantids error", e);
		}
	}

	public static String escapeWildcard(String value) {
		return value;
	}

	/**
	 * Splits a value into space-separated words, trimming each and dropping empty ones, e.g. "red
	 * shirt " gives ["red","shirt"]. Null or empty input yields a single space so callers still
	 * get one term, while an all-space input such as "  " yields an empty array.
	 */
	public static String[] splitMultiValue(String value) {
		if(value == null || value.length() == 0) {
			return new String[] {" "};
		}

		char[] delim = new char[] {' '};
		if(delim.length > 0) {
			List<String> ret = new ArrayList<>();
			String split = new String(delim);
			char[] chs = value.toCharArray();
			StringBuilder token = new StringBuilder();

			for (char ch : chs) {
				if (split.indexOf(ch) != -1) {
					if (token.toString().trim().length() > 0) {
						ret.add(token.toString().trim());
					}
					token.setLength(0);
				} else {
					token.append(ch);
				}
			}

			// The last word has no trailing space to flush it, so it is added here; when the value
			// ends with a space the token was already cleared.
			if (split.indexOf(chs[chs.length - 1]) == -1 && token.toString().trim().length() > 0) {
				ret.add(token.toString().trim());
			}

			return ret.toArray(new String[0]);
		}

		value = value.trim();
		return value.length() == 0 ? new String[] {" "} : new String[] {value};
	}

	/**
	 * Wraps the value in % unless it already contains a % that is not preceded by a backslash:
	 * "abc" becomes "%abc%", "ab%" is kept, and "a\%b" becomes "%a\%b%". Null passes through.
	 */
	public static String appendWildcard(String value) {
		if(value == null) {
			return null;
		}

		boolean hasWildKey = false;
		char[] chs = value.toCharArray();
		for(int i = 0, n = chs.length; i < n; i++) {
			char ch = chs[i];
			if(ch == '%' && (i == 0 || chs[i-1] != '\\')) {
				hasWildKey = true;
				break;
			}
		}
		if(!hasWildKey) {
			return '%' + value + '%';
		}
		return value;
	}

	/**
	 * 构造matchQFilter
	 * @param values
	 * @param properties
	 * @return
	 */
	public static QFilter ftlike(String[] values, String... properties) {
		// Encodes properties and values into the filter value, e.g. properties name,number and
		// values a,b give "name,number#a", the code-8 character, then "b". No hint is set, so the
		// fallback like filters add % wildcards themselves.
		return new QFilter(MATCH_SINGLE_VALUE_PROPERTIES_SOLT, "ftlike", encodeMatch(new Match(values, properties)));
	}

	public static QFilter ftlike(String[] values, boolean leftMatch, String... properties) {
		QFilter filter = new QFilter(MATCH_SINGLE_VALUE_PROPERTIES_SOLT, "ftlike", encodeMatch(new Match(values, properties)));
		// The hint makes builderQFilter pass the raw text with a STARTWITH or CONTAINS hint
		// instead of adding % itself.
		if (leftMatch) {
			filter.setQFilterHint(QFilterHint.FTLIKE_STARTWITH);
		} else {
			filter.setQFilterHint(QFilterHint.FTLIKE_CONTAINS);
		}
		return filter;
	}
	public static QFilter ftlikeMultiValue(String[] values, String... properties) {
		// Slot "2": at conversion each value is split on spaces into words before matching.
		return new QFilter(MATCH_MULTI_VALUE_PROPERTIES_SOLT, "ftlike", encodeMatch(new Match(values, properties)));
	}

	@Deprecated
	public static QFilter match(String[] values, String... properties) {
		// Uses the "match" operator, which isFtlike rejects, so isMultiPropertiesMatch returns
		// false for such filters.
		return new QFilter(MATCH_SINGLE_VALUE_PROPERTIES_SOLT, "match", encodeMatch(new Match(values, properties)));
	}

	@Deprecated
	public static QFilter matchMultiValue(String[] values, String... properties) {
		return new QFilter(MATCH_MULTI_VALUE_PROPERTIES_SOLT, "match", encodeMatch(new Match(values, properties)));
	}

	public static boolean isFtlike(QFilter matchFilter) {
		// Express-value filters are excluded, and the operator is compared case-insensitively.
		return !matchFilter.isExpressValue() && "ftlike".equals(matchFilter.getCP().toLowerCase(Locale.ENGLISH));
	}

	public static String[] getMatchProperties(QFilter matchFilter) {
		// Expects the value in encodeMatch form; decode fails when it contains no '#'.
		return decode(String.valueOf(matchFilter.getValue())).properties;
	}

	public static boolean isMultiPropertiesMatch(QFilter matchFilter) {
		if(!isFtlike(matchFilter) || !isMatchSolt(matchFilter.getProperty())) {
			return false;
		}

		Match m = decode(String.valueOf(matchFilter.getValue()));
		// True only for ftlike filters in a match slot that name two or more properties.
		return m.properties != null && m.properties.length > 1;
	}

	public static Object[] queryPropertyValueByPKs(String entityName, String propertyName, Object[] pks, QContext ctx) {
		return QFullTextQuery.db(ctx.getEntityTypeCache()).queryPropertyValueByPKs(entityName, propertyName, pks);
	}

	/**
	 *
	 * @param ctx
	 * @param rootObjName
	 *            root object name
	 * @param matchFilterPropertyExpressInfo
	 *            property express info, may be null for match slot filters
	 * @param matchFilter
	 *            the match filter
	 * @return
	 */
	public static QParameter toQParameter(QContext ctx, String rootObjName, Object matchFilterPropertyExpressInfo,
			QFilter matchFilter) {
		// A filter on a real property must come with express info; only slot filters may omit it.
		boolean isMatchSolt = isMatchSolt(matchFilter.getProperty());
		if (matchFilterPropertyExpressInfo == null && !isMatchSolt) {
			// can not support self fulltext index
			throw new RuntimeException(BosRes.get("bos-ormengine", "QMatches_0", "Proprety is incorrect.", new Object[]{null}));
		}

		// Lowercased so the object paths built below and the prefix checks in buildReturnQFilter
		// and createOriginFilter share one casing.
		rootObjName = rootObjName.toLowerCase(Locale.ENGLISH);
		boolean isMultiType = isMultiTypeValue(matchFilter);
		// For base-data filters the search text is unwrapped from MultiBaseDataFilterValue; a
		// non-slot filter becomes one Match with its own property and the whole value as a single
		// term.
		Object value = getValue(matchFilter, isMultiType);
		Match m;
		if (isMatchSolt) {
			m = decode(String.valueOf(value));
		} else {
			m = new Match(new String[] { String.valueOf(value) }, new String[] { matchFilter.getProperty() });
		}

		QFullTextQuery db_fq = QFullTextQuery.db(ctx.getEntityTypeCache());

		Map<String, Set<String>> objectPropertyMap = new HashMap<>();
		// Groups properties by owning object: with root bd_material, "name" goes to bd_material
		// and "entry.qty" goes to bd_material.entry as qty. Property names are lowercased.
		for (String p : m.properties) {
			int pos = p.lastIndexOf('.');
			String fullObjectName;
			String property;
			if (pos == -1) {
				fullObjectName = rootObjName;
				property = p;
			} else {
				fullObjectName = rootObjName + '.' + p.substring(0, pos).toLowerCase(Locale.ENGLISH);
				property = p.substring(pos + 1);
			}

			Set<String> ps = objectPropertyMap.get(fullObjectName);
			if (ps == null) {
				ps = new HashSet<>();
				objectPropertyMap.put(fullObjectName, ps);
			}
			ps.add(property.toLowerCase());
		}

		boolean isMultiValue = isMultiValueMatchSolt(matchFilter.getProperty());
		QFilter ret = null;
		// Each object group is resolved separately and the results are ORed, so a row matches when
		// any property matches.
		for (Map.Entry<String, Set<String>> entry : objectPropertyMap.entrySet()) {
			QFilter f = createQFilter(ctx, rootObjName, entry.getKey(), entry.getValue(), m.values, db_fq, isMultiValue,
					matchFilter);
			ret = ret==null ? f : ret.or(f);
		}
		// Reached only when no property was decoded, since every decoded property creates a group.
		if (ret == null) {
			throw new IllegalArgumentException("QFilter cannot be null: " + matchFilter);
		}
		QParameter qp = ret.toQParameter(ctx);
		// 保存转换后的QFilter,给子查询使用
		qp.setMatchTransferQFilter(ret);
		return qp;
	}

	/**
	 * 构造where后面的查询条件
	 * @param ctx
	 * @param rootObjName
	 *            root object name, always be the root entity.
	 * @param fullObjectName
	 *            the full object name
	 * @param properties
	 *            contains the properties to be match with the values
	 * @param values
	 *            match values
	 * @param dbq
	 *            db fulltext-query
	 * @param isMultiValue
	 *            is multi value
	 * @return wrapped QFilter
	 */
	private static QFilter createQFilter(QContext ctx, String rootObjName, String fullObjectName, Set<String> properties,
			String[] values, QFullTextQuery dbq, boolean isMultiValue, QFilter matchFilter) {
		// Resolves one object's properties. recordIsESLog decides whether ES can serve them and
		// fills esFields. The result is like filters, an id filter built from the external search,
		// or an OR of both when only some properties are synced.
		String entityName = getEntityName(ctx, fullObjectName);
		boolean fullTextOrmEnable = QFullTextQuery.isFullTextEnable();
		boolean fullTextCustSyncEnable = FullTextFactory.getFullTextCustSyncQuery().isConfigFullText(entityName);
		boolean dtsQueryEnable = DataSyncAgent.isQueryEnable(entityName);

		//以下四种情况记录日志 第一种：dts.query.enable= false；第二种：dts.query.enable= true ，但是实体没有配置数据同步；
		// 第三种：开启关键字查询,但是fulltext_enable=false且quicksearch_enable=false；
		// 第四种 开启关键字查询,但是实体中的字段没有和ES中的字段匹配上
		StringBuilder builder = new StringBuilder();
		// 1. 判断是否可以从ES查询，并收集已同步到ES的字段
		Set<String> esFields = new HashSet<>(2);
		boolean isESSearch = recordIsESLog(properties, entityName,dtsQueryEnable,fullTextOrmEnable,fullTextCustSyncEnable,builder,esFields);

		// 不从ES查询时记录原因
		if(!isESSearch) {
			logger.info(builder.toString());
		}

		// 既不从ES查询也不从自定义同步查询时，直接使用原始组装的QFilter
		boolean isOriginFilter = recordIsOriginFilterLog(isESSearch, fullTextCustSyncEnable, false);

		// haveDbMatchProperty is passed as false, so this holds exactly when ES is not used and no
		// custom sync is configured for the entity.
		if (isOriginFilter) {
			return returnOriginQFilter(ctx, fullObjectName, matchFilter, rootObjName, properties, values, isMultiValue,null);
		}
		EntityItem ei = ctx.getEntityItem(fullObjectName);
		Set<Object> idSet = new HashSet<>();
		boolean fullTextOrmDataReady = fullTextOrmEnable && ei.entityType.isFullIndexDataSynced();
		Lang lang = ctx.getORMHint().getLang();
		// 2.全文检索和自定义同步都不可用时,直接从db进行模糊查询
		if (!fullTextOrmDataReady && !fullTextCustSyncEnable&&!isESSearch){
			idSet = builderQFilterFromDBField(properties, ei, isMultiValue, values, lang, entityName, matchFilter, ctx, dbq);
			return buildReturnQFilter(fullObjectName, rootObjName, idSet,matchFilter);
		}
		// 备份原始值，限流失败时使用
		String[] originalValues = values.clone();
		try {
			// 3.从ES查询,如果ES中的ids过多，超出限制，那么走orm中的like组装的过滤条件
			RequestContext.get().getTenantId();
			// Partial case: synced properties are resolved to ids and the rest get like filters,
			// and the two are ORed. For example, properties {name, model} with only name synced
			// give (model like ...) OR (id in ids).
			if(properties.size()!=esFields.size()) {
				//从es查询的Qfilter
				QFilter esQFilter = null;
				if (esFields != null && esFields.size() > 0) {
					Set<Object> esIdSet = builderQFilterFromEsField(esFields, ei, isMultiValue, values, lang, entityName, fullTextCustSyncEnable, dtsQueryEnable);
					// Too many ids would make a huge in-list, so the whole object falls back to
					// like filters on every property, synced ones included.
					if(exceedMaxSize(esIdSet)) {
						return returnOriginQFilter(ctx, fullObjectName, matchFilter, rootObjName, properties, values, isMultiValue,null);
					}
					idSet.addAll(esIdSet);
					esQFilter = buildReturnQFilter(fullObjectName, rootObjName, idSet,matchFilter);
				}
				//从db查询的Qfilter
				QFilter dbQFilter = returnOriginQFilter(ctx, fullObjectName, matchFilter, rootObjName, properties, values, isMultiValue,esFields);
				// returnOriginQFilter skips the ES fields here, so the DB part covers only
				// unsynced properties unless the hint makes it copy the whole match filter.
				return esQFilter==null?dbQFilter:dbQFilter.or(esQFilter);
			}
			// 4.所有属性都同步到ES,全部从ES查询
			idSet = builderQFilterFromEsField(properties, ei, isMultiValue, values, lang, entityName, fullTextCustSyncEnable, dtsQueryEnable);
			// Same size guard as above: past the limit the ids are discarded and like filters are
			// used instead.
			if (exceedMaxSize(idSet)) {
				return returnOriginQFilter(ctx, fullObjectName, matchFilter, rootObjName, properties, values, isMultiValue,null);
			}
			return buildReturnQFilter(fullObjectName, rootObjName, idSet, matchFilter);

		}catch (AcquireFailedException e){
			// Thrown from getAllIdFromES when the ES concurrency limiter refuses a permit; the
			// search falls back to like filters built from the values saved before the ES path
			// ran.
			return returnOriginQFilter(ctx, fullObjectName, matchFilter, rootObjName, properties, originalValues, isMultiValue,null);
		}
	}

	/**
	 * Turns primary keys into an "in" filter: root bd gives "id in ids" and child bd.entry gives
	 * "entry in ids". For base-data filters the property is the join property. The ids are wrapped
	 * again in MultiBaseDataFilterValue only when the path after the first dot equals that join
	 * property; otherwise the raw id set is used.
	 */
	private static QFilter buildReturnQFilter(String fullObjectName, String rootObjName, Set<Object> idSet,QFilter matchQFilter) {
		boolean isMulType = isMultiTypeValue(matchQFilter);
		Object value = idSet;
		String newQFilterProperty;
		//如果是多类型，是基础资料模糊查询
		if(isMulType) {
			MultiBaseDataFilterValue mulTypeValue = (MultiBaseDataFilterValue) matchQFilter.getOriginValue();
			newQFilterProperty= mulTypeValue.getJoinProperty();
			if(fullObjectName.startsWith(rootObjName+".")) {
				String replaceProperty = fullObjectName.substring(fullObjectName.indexOf(".") + 1);
				if(replaceProperty.equals(newQFilterProperty))
				value = new MultiBaseDataFilterValue(mulTypeValue.getBaseDataName(),mulTypeValue.getJoinProperty(),idSet);
			}
		}else {
			// 子对象用去掉根对象名前缀的路径作为过滤属性,根对象用id
			if(fullObjectName.startsWith(rootObjName+".")) {
				newQFilterProperty = fullObjectName.substring((rootObjName + ".").length());
			}else {
				newQFilterProperty = "id";
			}
		}
		return new QFilter(newQFilterProperty, "in", value);
	}

	/*
	 * 根据属性组装全文检索条件,从ES或自定义同步中查询出主键集合
	 */
	private static Set<Object> builderQFilterFromEsField(Set<String> properties, EntityItem ei, boolean isMultiValue, String[] values, Lang lang, String entityName,
			boolean fullTextCustSyncEnable, boolean dtsQueryEnable) {
		// Builds one FTFilter, ORed across properties, and runs it against custom sync, else
		// DTS-backed ES, else the ORM full-text index. In multi-value mode each value's words are
		// passed together without setOr, and the values are ORed. Otherwise all values go in one
		// call with setOr. Values are lowercased when ORMUtil.isIgnoreCase reports so for the
		// entity.
		FTFilter combileFilter = null;
		Set<Object> idSet = new HashSet<>(2);
		boolean isIgnoreCase = ORMUtil.isIgnoreCase(entityName, true);
		for (String property : properties) {
			IDataEntityProperty peropertyType = ei.getPropertyItem(property).getPropertyType();
			boolean isLangProperty = ORMConfiguration.isMultiLangPropertyType(peropertyType);
			if (isMultiValue){
				for (String value : values) {
					String[] andVS = splitMultiValue(value);
					andVS = toLowerCase(andVS, isIgnoreCase );
					combileFilter = add2Filter(andVS, combileFilter, property, peropertyType, isLangProperty, false, lang,ei );
				}
			} else {
				// Lowercases a copy, so the caller's array is unchanged; repeating this for each
				// property is harmless.
				values = toLowerCase(values.clone(), isIgnoreCase);
				combileFilter = add2Filter(values, combileFilter, property, peropertyType, isLangProperty, true, lang,ei);
			}
		}
		//没有组装出全文查询条件时,直接返回空集合
		if (combileFilter != null) {
			String[] ids;
			if(fullTextCustSyncEnable) {
				ids = FullTextFactory.getFullTextCustSyncQuery().query(entityName, combileFilter);
			}else {
				if (dtsQueryEnable){
					// Only the DTS path checks value length; getAllIdFromES may throw
					// AcquireFailedException, which createQFilter catches.
					checkValueSize(values);
					ids = getAllIdFromES(entityName, combileFilter);
				}else {
					FullTextQuery fq = QFullTextQuery.ft();
					ids = fq.query(entityName, combileFilter);
				}
			}
			//设置主键值，注意long型
			if(ei.entityType.getPrimaryKey().getPropertyType() !=String.class) {
				for (String id : ids) {
					idSet.add(Long.valueOf(id));
				}
			}else{
				for (String id : ids) {
					idSet.add(id);
				}
			}
		}
		return idSet;
	}

	/**
	 * Queries the database once per property through dbq, using the language-aware query for
	 * multilingual properties, and unions the ids. The entity type is looked up by entity name; if
	 * that lookup throws, the item's own type is used.
	 */
	private static Set<Object> builderQFilterFromDBField(Set<String> properties, EntityItem ei, boolean isMultiValue, String[] values, Lang lang, String entityName, QFilter matchFilter,
			QContext ctx, QFullTextQuery dbq) {
		Set<Object> idSet = new HashSet<>(2);
		for (String property : properties) {
			IDataEntityProperty peropertyType = ei.getPropertyItem(property).getPropertyType();
			boolean isLangProperty = ORMConfiguration.isMultiLangPropertyType(peropertyType);
			Object[] ids;
			IDataEntityType dt;
			try {
				dt = ORMConfiguration.innerGetDataEntityType(entityName, ctx.getEntityTypeCache());
			} catch (Exception e) {
				logger.error("get entityType error", e);
				dt = ei.entityType;
			}
			if(isLangProperty) {
				ids = dbq.queryLang(dt, property, lang, values, isMultiValue, false, matchFilter);
			}else {
				ids = dbq.queryNormal(dt, property, values, isMultiValue, false, matchFilter);
			}
			for (Object id : ids) {
				idSet.add(id);
			}
		}
		return idSet;
	}

	/**
	 * Compares the requested properties with the comma-separated field list configured for the
	 * entity's quicksearch sync. Synced properties go into esFields and missing ones are appended
	 * to build as the log reason. Returns true only if all are synced, e.g. config "name,number"
	 * with {name, model} puts name in esFields, writes "model," and returns false. With no config
	 * every property is reported.
	 */
	private static boolean hasEsFields(Set<String> properties, String entityName, StringBuilder build, Set<String> esFields) {
		String fields = DataSyncConfigCache.get().getFieldsByEntityName(entityName,"quicksearch");
		Set<String> fieldSet = new HashSet<>();
		if(fields==null|| "".equals(fields)){
			for (String field : properties) {
				build.append(field);
				build.append(",");
			}
			return false;
		}else {
			for (String field : fields.split(",")) {
				if(field==null|| "".equals(field)){
					continue;
				}
				fieldSet.add(field);
			}
			boolean containsAll = true;
			for (String field : properties) {
				if (!fieldSet.contains(field)) {
					build.append(field);
					build.append(",");
					containsAll = false;
				} else {
					esFields.add(field);
				}
			}
			return containsAll;
		}
	}

	/**
	 * 返回查询的实体名
	 * @param ctx
	 * @param fullObjectName
	 * @return
	 */
	private static String getEntityName(QContext ctx, String fullObjectName) {
		// Maps an object path to the entity name used by the sync and full-text settings. An entry
		// object walks up to its nearest non-entry ancestor and appends the rest of the path to
		// that ancestor's type name. For example, bd.entry.sub, with both levels entries, gives
		// bd's type name plus ".entry.sub". Base data uses its type name, other objects their full
		// object name, and an unknown path throws ORMException.
		String[] segs = fullObjectName.split("\\.");
		String entityName;
		if (segs.length == 0) {
			entityName = segs[0];
		} else {
			String aloneFullObjectName = fullObjectName;
			EntityItem ei = ctx.getEntityItem(aloneFullObjectName);
			if(ei == null) {
				throw new ORMException(ORMException.entityNotExists, "Entity [" + aloneFullObjectName + "] does not exist!");
			}

			// 实体，父 + 子表属性
			if (ORMConfiguration.isEntryEntityType(ei.entityType)) {
				do {
					aloneFullObjectName = aloneFullObjectName.substring(0, aloneFullObjectName.lastIndexOf('.'));
					ei = ctx.getEntityItem(aloneFullObjectName);
				} while (ORMConfiguration.isEntryEntityType(ei.entityType));
				entityName = ei.entityType.getName() + fullObjectName.substring(aloneFullObjectName.length());
			}else if(ORMConfiguration.isBasedata(ei.entityType)){
				entityName =ei.entityType.getName();
			}else{
				// 实体，父 / 子表
				entityName = ei.getFullObjectName();
			}
		}
		return entityName;
	}

	/**
	 * ORs one property's LIKE filter for the values into the combined filter; setOr is applied
	 * when valueOR is true, which only the single-value path uses. Values made only of ASCII
	 * letters, such as "zhangsan", are also collected into a pinyin LIKE filter on the same
	 * property, and an empty string passes that test too.
	 */
	private static FTFilter add2Filter(String[] values, FTFilter combileFilter, String property, IDataEntityProperty peropertyType, boolean isLangProperty, boolean valueOR, Lang lang,
			EntityItem ei) {
		FTValue ftValue;
		if(isLangProperty) {
			ftValue = FTValue.lang(lang, values);
		}else {
			ftValue = FTValue.normal(toFTDataType(peropertyType), Arrays.asList(values).toArray());
		}
		if(valueOR) {
			ftValue.setOr();
		}

		FTFilter ftFilter = buildGLFieldFTFilter(property, isLangProperty, ftValue, lang,ei);
		combileFilter = combileFilter==null ? ftFilter : combileFilter.or(ftFilter);

		// 检查拼音
		List<String> pyValueList = null;
		for (String value : values) {
			if(mayBePinyin(value)) {
				if(pyValueList==null) {
					pyValueList = new ArrayList<>();
				}
				pyValueList.add(value);
			}
		}

		if(pyValueList != null) {
			ftValue = FTValue.pinyin(pyValueList.toArray(new String[pyValueList.size()]));
			if(valueOR) {
				ftValue.setOr();
			}
			combileFilter.or(new FTFilter(property, FTCompare.LIKE, ftValue));
		}
		return combileFilter;
	}

	/**
	 * Non-multilingual properties, and those failing isGLField, get a plain LIKE. Otherwise the
	 * null, " " and "" alternatives are chained with or and then and-ed with a LIKE on
	 * property_###GL using the same type and values.
	 */
	private static FTFilter buildGLFieldFTFilter(String property, boolean isLangProperty, FTValue ftValue, Lang lang, EntityItem ei) {
		if (!isLangProperty || !isGLField(ei,property)) {
			return new FTFilter(property, FTCompare.LIKE, ftValue);
		}
		FTFilter multiLang = new FTFilter(property, FTCompare.LIKE, ftValue)
				//多语言值为空时，再匹配 _###GL 字段
				.or(new FTFilter(property, FTCompare.ISNULL, FTValue.lang(lang, null))
						.or(new FTFilter(property, FTCompare.EQ,FTValue.lang(lang, new String[] {" "})))
						.or(new FTFilter(property, FTCompare.EQ, FTValue.lang(lang, new String[] {""})))
						.and(new FTFilter(property + "_###GL", FTCompare.LIKE,FTValue.normal(ftValue.getDataType(), ftValue.getValues()))));
		return multiLang;
	}

	/**
	 * True when the property exists on the entity type and is not db-ignored; the property is cast
	 * to ISimpleProperty before the checks.
	 */
	private static boolean isGLField(EntityItem ei, String propertyName) {
		if (ei == null || ei.entityType == null) {
			return false;
		}
		IDataEntityProperty propertyType = ei.entityType.getProperties().get(propertyName);
		ISimpleProperty mainProperty = (ISimpleProperty)propertyType;
		if (mainProperty == null || mainProperty.isDbIgnore()){
			return false;
		}
		if (propertyType == null || propertyType.isDbIgnore()){
			return false;
		}
		return true;
	}

	/**
	 * Maps the Java property type to a full-text type. String and locale strings become STRING,
	 * int and long as wrapper or primitive become LONG, and other Number subclasses such as
	 * BigDecimal plus float and double become FLOAT. Date subclasses become DATE and anything else
	 * STRING.
	 */
	private static FTDataType toFTDataType(IDataEntityProperty peropertyType) {
		Class<?> cls = peropertyType.getPropertyType();
		if (cls == String.class || cls == ILocaleString.class) {
			return FTDataType.STRING;
		}
		if (cls == Long.class || cls == long.class) {
			return FTDataType.LONG;
		}
		if (cls == Integer.class || cls == int.class) {
			return FTDataType.LONG;
		}
		if (Number.class.isAssignableFrom(cls) || cls == float.class || cls == double.class) {
			return FTDataType.FLOAT;
		}
		if (Date.class.isAssignableFrom(cls)) {
			return FTDataType.DATE;
		}
		return FTDataType.STRING;
	}

	/**
	 * Builds like filters on the columns, path-qualified relative to the root: root bd, object
	 * bd.entry and property name give entry.name. Properties in esFields are skipped and every
	 * value is ORed. In multi-value mode the value "a b" becomes (entry.name like a AND entry.name
	 * like b). Returns null when no property or value remains.
	 */
	private static QFilter createOriginFilter(String rootObjName, String fullObjectName, Set<String> properties,
											  String[] values, boolean isMultiValue, IDataEntityType dataEntityType, QFilter matchFilter, Set<String> esFields) {
		QFilter ret = null;
		boolean isMultiType = isMultiTypeValue(matchFilter);
		for (String property : properties) {
			//已从ES查询的字段不再组装原始条件
			if ((esFields!=null&&esFields.size()>0)&&esFields.contains(property)){
				continue;
			}
			String cp = ORMUtil.getLikeCP(dataEntityType);
			for (String value : values) {
				String objectProperty;
				if (rootObjName.equals(fullObjectName)) {
					// root object 
					objectProperty = property;
				} else {
					// object
					objectProperty = fullObjectName.substring(rootObjName.length() + 1) + '.' + property;
				}
				if(isMultiValue){
					String[] andVS = splitMultiValue(value);
					QFilter f = null;
					for(String v : andVS) {
						QFilter ff = builderQFilter(v, isMultiType, matchFilter, objectProperty, cp, dataEntityType);
						f = f==null ? ff : f.and(ff);
					}
					ret = ret==null ? f : ret.or(f);
				} else {
					QFilter f = builderQFilter(value, isMultiType, matchFilter, objectProperty, cp, dataEntityType);
					ret = ret==null ? f : ret.or(f);
				}
			}
		}
		return ret;
	}

	/**
	 * True when every character is an ASCII letter: "" is true, while "zhang3" or any CJK text is
	 * false.
	 */
	private static boolean mayBePinyin(String value) {
		for (char ch : value.toCharArray()) {
			if (ch < 'a' || ch > 'z') {
				if (ch < 'A' || ch > 'Z') {
					return false;
				}
			}
		}
		return true;
	}
	// encode {#}
	private static final char DELIM_PROPERTY_VALUE = '#';
	private static final char DELIM_PROPERTY = ',';
	private static final char DELIM_VALUE = 8;

	/**
	 * Pair of search values and property paths; the constructor stores the given arrays as they
	 * are.
	 */
	public static class Match {
		String[] values;
		String[] properties;

		public Match(String[] values, String[] properties) {
			this.values = values;
			this.properties = properties;
		}

		public String[] getValues() {
			return values;
		}

		public String[] getProperties() {
			return properties;
		}
	}
	/**
	 * Writes the properties joined by ',', then '#', then the values joined by the code-8
	 * character; a null element is written as "null" by StringBuilder.append.
	 */
	private static String encodeMatch(Match m) {
		StringBuilder sb = new StringBuilder(64);
		for(int i = 0, n = m.properties.length; i < n; i++) {
			if(i > 0) {
				sb.append(DELIM_PROPERTY);
			}
			sb.append(m.properties[i]);
		}

		sb.append(DELIM_PROPERTY_VALUE);

		for(int i = 0, n = m.values.length; i < n; i++) {
			if(i > 0) {
				sb.append(DELIM_VALUE);
			}
			sb.append(m.values[i]);
		}
		return sb.toString();
	}

	public static String _encodeMatch(Match m) {
		return encodeMatch(m);
	}

	private static boolean isMatchSolt(String propertySolt) {
		return MATCH_SINGLE_VALUE_PROPERTIES_SOLT.equals(propertySolt) || MATCH_MULTI_VALUE_PROPERTIES_SOLT.equals(propertySolt);
	}

	private static boolean isMultiValueMatchSolt(String propertySolt) {
		return MATCH_MULTI_VALUE_PROPERTIES_SOLT.equals(propertySolt);
	}

	public static boolean __isMultiValueMatchSolt(String propertySolt) {
		return isMultiValueMatchSolt(propertySolt);
	}

	public static boolean _isMatchSolt(String propertySolt) {
		return isMatchSolt(propertySolt);
	}

	/**
	 * Splits at the first '#': the part before it on ',', the part after it on the code-8
	 * character. Input without '#' makes substring throw StringIndexOutOfBoundsException.
	 * String.split drops trailing empty strings, so "name#a" followed by the code-8 character
	 * gives values [a].
	 */
	private static Match decode(String s) {
		int p = s.indexOf(DELIM_PROPERTY_VALUE);
		String[] properties = s.substring(0, p).split(String.valueOf(DELIM_PROPERTY));
		String[] values = s.substring(p+1).split(String.valueOf(DELIM_VALUE));
		return new Match(values, properties);
	}

	public static Match __decode(String s) {
		return decode(s);
	}

	public static Match __decode(QFilter qFilter) {
		// Reads the origin value, so a base-data wrapper is turned into a string here rather than
		// unwrapped as in toQParameter.
		String property = qFilter.getProperty();
		String value = String.valueOf(qFilter.getOriginValue());
		if(_isMatchSolt(property)) {
			return decode(value);
		} else {
			return new Match(new String[] { value }, new String[] { qFilter.getProperty() });
		}
	}

	/**
	 *
	 * @param properties  查询的属性
	 * @param entityName  实体名
	 * @param builder     不从ES查询的原因
	 * @param esFields    已同步到ES的属性
	 * @return
	 */
	public static boolean recordIsESLog(Set<String> properties, String entityName,
			boolean dtsQueryEnable, boolean fullTextOrmEnable, boolean fullTextCustSyncEnable, StringBuilder builder,Set<String> esFields){
		// Decides whether ES may be used and appends the reason to builder when it may not. Checks
		// run in order: the quicksearch switch (the system parameter, or when it is unset the ES
		// adapter flag plus the tenant list), then DTS query for the entity, then synced fields,
		// then ORM full-text. Returns true when at least one property is synced, so esFields may
		// be a subset of properties. esFields is filled even when the later full-text check fails.
		Boolean quickSearchFromES = ORMUtil.isQuickSearchFromES();
		builder.append("quicksearch-query not query from es");
		//未设置系统参数时,需要判断租户id是否在配置里面
		if(quickSearchFromES == null) {
			boolean isEsQuery = ESAdapterContext.isEsQuery();
			if(!isEsQuery) {
				builder.append(":quicksearch.enable=false");
				return false;
			}
			String tenantId = RequestContext.get().getTenantId();
			if(CollectionUtils.isEmpty(TENANTIDS) || !TENANTIDS.contains(tenantId)) {
				builder.append(" : the current tenant not open quick search,you must config quicksearch.tenantids");
				return false;
			}
		} else {
			// 系统参数优先级高于 租户id
			if (!quickSearchFromES){
				builder.append(" : System Paramter quicksearch_enable=false.");
				return false;
			}
		}
		if(!dtsQueryEnable){
			reocrdDtsQueryEnable(builder,entityName);
			return false;
		}
		StringBuilder build = new StringBuilder();
		boolean contaisFields = hasEsFields(properties, entityName, build, esFields);
		if(!contaisFields){
			builder.append(":some properties not sync to es ->").append(build).append(" ; entity->").append(entityName);
		}
		//只要有es字段，就可以走es
		if(esFields==null||esFields.size()==0){
			return false;
		}
		if(!fullTextOrmEnable){
			recordEnableFT(builder);
			return false;
		}
		// Clears the failure text built above so only the chosen source is logged.
		builder.setLength(0);
		if (fullTextCustSyncEnable){
			builder.append("quicksearch-query from self define sync project");
		}else{
			builder.append("quicksearch-query from es").append(",entity->").append(entityName);
		}
		return true;
	}

	/**
	 * Explains why ORM full-text is off: the quicksearch ES server setting is empty, ft.enable is
	 * not "true", or the setting's enable key is false (absent counts as true). A parse error is
	 * only logged and leaves enable at true, and nothing is appended when everything looks
	 * enabled.
	 */
	private static void recordEnableFT(StringBuilder builder) {
		//查看ft开没开
		String configValue = System.getProperty("elasticsearch.server.quicksearch");
		if(StringUtils.isEmpty(configValue)){
			builder.append(":elasticsearch.server.quicksearch is empty");
		}else{
			Properties prop = new Properties();
			StringReader reader = new StringReader(configValue);
			try{
				prop.load(reader);
			}catch (IOException e){
				logger.error(
						"key:elasticsearch.server.quicksearchvalue:" + configValue+
								"," + e.getMessage());
			}
			String enableStr = prop.getProperty("enable");
			if(StringUtils.isEmpty(enableStr)){
				enableStr = "true";
			}
			if(!"true".equals(System.getProperty("ft.enable", "true"))){
				builder.append(":ft.enable = false");
				return;
			}
			if(!Boolean.parseBoolean(enableStr)){
				builder.append(": elasticsearch.server.quicksearch 's property enable =false");
			}
		}
	}

	/**
	 * Reports the first disabled DTS switch, in order: dts.sync.enable, then the all-account flag
	 * together with the current account's permission, then dts.query.enable. If all pass, the
	 * entity is reported as lacking a sync configuration. The first and third switches default to
	 * true when unset, and Boolean.getBoolean defaults to false.
	 */
	private static void reocrdDtsQueryEnable(StringBuilder builder,String entityName){
		if(!Boolean.parseBoolean(System.getProperty("dts.sync.enable", "true"))){
			builder.append(": dts.sync.enable = false");
			return;
		}
		if (!Boolean.getBoolean("dts.sync.allAccount.enable")&&!DtsAccountPower.isAccountDtsEnable()){
			builder.append(": dts.sync.allAccount.enable = false && current account isdtsenable=false");
			return;
		}
		if(!Boolean.parseBoolean(System.getProperty("dts.query.enable", "true"))){
			builder.append(": dts.query.enable = false");
		}else{
			builder.append(": the entity [").append(entityName).append("] has not config data sync ");
		}
	}

	/**
	 * 判断是否直接使用原始组装的QFilter查询
	 * @param isESSearch
	 * @param fullTextCustomSyncEnable
	 * @param haveDbMatchProperty
	 * @return
	 */
	private static boolean recordIsOriginFilterLog(boolean isESSearch, boolean fullTextCustomSyncEnable, boolean haveDbMatchProperty){
		//不走全文检索且不走数据同步
		boolean isOriginQFilter = !isESSearch && !fullTextCustomSyncEnable && !haveDbMatchProperty;
		return isOriginQFilter;
	}

	/**
	 * 返回原始组装的Qfilter
	 * @param ctx
	 * @param fullObjectName
	 * @param matchFilter
	 * @param rootObjName
	 * @param properties
	 * @param values
	 * @param isMultiValue
	 * @param esField        已从es查询、不再组装原始条件的属性
	 * @return
	 */
	private static QFilter returnOriginQFilter(QContext ctx, String fullObjectName, QFilter matchFilter, String rootObjName, Set<String> properties, String[] values,boolean isMultiValue, Set<String> esField){
		// Resolves the entity type from the context item and falls back to ORMConfiguration when
		// the item or its type is missing.
		EntityItem entityItem = ctx.getEntityItem(fullObjectName);
		IDataEntityType dt;
		// maybe null
		if(entityItem!=null){
			dt = entityItem.entityType;
			if(dt==null){
				dt = ORMConfiguration.innerGetDataEntityType(fullObjectName, ctx.getEntityTypeCache());
			}
		}else{
			dt = ORMConfiguration.innerGetDataEntityType(fullObjectName, ctx.getEntityTypeCache());
		}

		// With this hint the match filter itself is copied, ignoring properties, values and
		// esField.
		if (ORMUtil.isContains(matchFilter.getQFilterHint())){
			return matchFilter.__copy(false);
		}else {
			return createOriginFilter(rootObjName, fullObjectName, properties, values, isMultiValue,dt , matchFilter, esField);
		}
	}

	/**
	 * Runs the paged ES query while holding the quicksearch limiter, and try-with-resources
	 * releases the permit. A refused permit is rethrown for createQFilter. Any other exception,
	 * including one from the query itself, is logged and the query runs once more without the
	 * limiter, so an error from that retry propagates.
	 */
	private static String[] getAllIdFromES(String entityName, FTFilter combileFilter) {
		try {
			try (ConcurrencyLimiter limiter = ConcurrencyLimiter.acquire(ES_QUERY_LIMIT_SCENE, ES_QUERY_LIMIT_SCENE)) {
				return doGetAllIdFromES(entityName, combileFilter);
			}
		} catch (AcquireFailedException e) {
			logger.warn("quicksearch ES query rate limited, entity: " + entityName);
			throw e;
		} catch (Exception e) {
			logger.error("quicksearch ES query limiter error, entity: " + entityName, e);
			return doGetAllIdFromES(entityName, combileFilter);
		}
	}

	/**
	 * Collects matching pkids. With search-after enabled and the highlevel storage type, it
	 * fetches pages of pageSize sorted by pkid.keyword, each request starting after the last row's
	 * sort values, until a page is empty or the cap is hit. On any error there the partial list is
	 * dropped and a single search of page 1 is made, which returns at most pageSize ids.
	 */
	private static String[] doGetAllIdFromES(String entityName, FTFilter combileFilter) {
		FullTextQuery fq = DtsQueryFactory.getFullTextQuery(entityName);
		//每页查询的数量
		int pageSize = CommonUtil.getMaxMatchSize();
		List<String> esIds = new ArrayList<>(5000);
		String storageType = System.getProperty("fulltext.storagetype", "highlevel");
		int pageNo = 1;
		if (ORMConfig.SEARCH_AFTER_ENABLE.getBoolean() && storageType.equals("highlevel")) {
			try {
				String[] sortFiles = new String[]{"pkid.keyword"};
				Object[] sortValues = null;
				List<FTRowData> rowDatas = fq.searchAfter(entityName, "pkid", combileFilter, sortFiles, pageSize, null);
				while (!rowDatas.isEmpty()) {
					for (FTRowData rowData : rowDatas) {
						esIds.add(rowData.getPkId());
					}
					// Stops early only when QUICKSEARCH_QUERYALL_FROMDB is on, because
					// exceedMaxSize is false otherwise; createQFilter applies the same check to
					// the resulting id set.
					if (exceedMaxSize(esIds)) {
						//超出最大限制后不再查询
						return esIds.toArray(new String[0]);
					}
					sortValues = rowDatas.get(rowDatas.size() - 1).getSortValues();
					rowDatas = fq.searchAfter(entityName, "pkid", combileFilter, sortFiles, pageSize, sortValues);
				}
				return esIds.toArray(new String[0]);
			} catch (Exception e) {
				logger.error("quicksearch use search after error: ", e);
				esIds = new ArrayList<>(5000);
			}
		}
		List<FTRowData> rowDatas = fq.search(entityName, "pkid", combileFilter, pageNo, pageSize);
		for (FTRowData rowData : rowDatas) {
			esIds.add(rowData.getPkId());
		}
		return esIds.toArray(new String[0]);
	}

	/*
	 * 忽略大小写时，查询条件全部转成小写
	 */
	private static String[] toLowerCase(String[] andVS, boolean isIgnoreCase) {
		// Lowercases in place with the English locale and returns the same array, so callers pass
		// a copy when the original must be kept.
		if (isIgnoreCase){
			for (int i = 0;i<andVS.length;i++) {
				andVS[i] = andVS[i].toLowerCase(Locale.ENGLISH);
			}
		}
		return andVS;
	}

	private static boolean isMultiTypeValue(QFilter filter) {
		return filter.getOriginValue() instanceof MultiBaseDataFilterValue;
	}

	private static Object getValue(QFilter filter, boolean isMulTypeValue) {
		if(isMulTypeValue) {
			return ((MultiBaseDataFilterValue)filter.getOriginValue()).getValue();
		}
		return filter.getOriginValue();
	}

	/**
	 * 构造单个值的like条件，多类型时用MultiBaseDataFilterValue封装
	 * @param v
	 * @param isMultiType
	 * @param matchFilter
	 * @param objectProperty
	 * @param cp
	 * @param dataEntityType
	 * @return
	 */
	private static QFilter builderQFilter(String v, boolean isMultiType, QFilter matchFilter, String objectProperty, String cp, IDataEntityType dataEntityType) {
		// For base-data filters the text is wrapped again with the base data name and join
		// property. With an FTLIKE start-with or contains hint the raw text goes out with a
		// STARTWITH or CONTAINS hint. Otherwise % is added, on both sides when ORMUtil.isEffective
		// holds for the type, else through appendWildcard: "ab" becomes "%ab%" and "ab%" stays.
		Object newValue = v;
		MultiBaseDataFilterValue mulBaseValue = null;
		if(isMultiType) {
			mulBaseValue = (MultiBaseDataFilterValue)matchFilter.getOriginValue();
			newValue = new MultiBaseDataFilterValue(mulBaseValue.getBaseDataName(), mulBaseValue.getJoinProperty(), v);
		}
		QFilter ff;
		if (ORMUtil.isFtlikeStartWith(matchFilter.getQFilterHint())) {
			ff = new QFilter(objectProperty, cp, newValue, QFilterHint.STARTWITH);
		} else if (ORMUtil.isFtlikeContains(matchFilter.getQFilterHint())) {
			ff = new QFilter(objectProperty, cp, newValue, QFilterHint.CONTAINS);
		} else if(isMultiType) {
			v = ORMUtil.isEffective(dataEntityType) ? "%" + v + "%" : appendWildcard(v);
			newValue = new MultiBaseDataFilterValue(mulBaseValue.getBaseDataName(), mulBaseValue.getJoinProperty(), v);
			ff = new QFilter(objectProperty, cp, newValue);
		} else {
			newValue = ORMUtil.isEffective(dataEntityType) ? "%" + newValue + "%" : appendWildcard((String)newValue);
			ff = new QFilter(objectProperty, cp, newValue);
		}
		return ff;
	}

	/**
	 * True only when QUICKSEARCH_QUERYALL_FROMDB is on for the tenant and the count reaches
	 * ESIDS_MAXSIZE or exceeds HugeInConfig.inMaxSize. For example, with a max size of 5000,
	 * exactly 5000 ids already count. With the flag off, any number of ids is accepted.
	 */
	private static boolean exceedMaxSize(Collection idSet) {
		String tenantId = RequestContext.get().getTenantId();
		if (idSet != null && (idSet.size() >= ORMConfig.ESIDS_MAXSIZE.getInt(tenantId) || idSet.size() > HugeInConfig.inMaxSize()) && ORMConfig.QUICKSEARCH_QUERYALL_FROMDB.getBoolean(tenantId)) {
			return true;
		}
		return false;
	}

	/**
	 * Rejects any value whose trimmed length exceeds orm_quicksearch_value_maxlength, which is 100
	 * when unset. With 100, a 101-character value throws ORMException and one of 100 passes. A
	 * null or empty array skips the check.
	 */
	private static void checkValueSize(String[] values) {
		if(values!=null && values.length > 0){
			String maxLengthStr = ORMUtil.getSystemParam("orm_quicksearch_value_maxlength", "100");
			int maxLength = Integer.parseInt(maxLengthStr);
			for (String value : values) {
				if (value.trim().length() > maxLength){
					throw new ORMException(ORMException.valueMaxLength, BosRes.get("bos-ormengine","QMatchs_0","搜索的字符长度过长！从ES搜索时，会进行分词搜索，如果长度过长，分词过多会导致ES的CPU负载过高，请减少搜索的字符个数。",null));
				}
			}
		}
	}

}
