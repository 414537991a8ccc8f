/*
 * Carries the per-call options that steer ORM query building: join style per entity path, orders,
 * language, cache settings, routing keys and optional tuning switches. A static block also keeps a
 * process-wide set of table names for inner joins, taken from a configuration key. Most members
 * are plain getters and setters. The logic lives in joinHint, which resolves a JoinHinter answer
 * against a fallback, and in setSourceBill, which turns an entity name into a database route key.
 */
package kd.bos.orm;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.lang.Lang;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.query.cache.CacheQueryObjects;
import kd.bos.util.ConfigurationUtil;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * ORM (Object Relation Model) <b>对象关系模型</b>是用面向对象的方式来处理数据<br>
 * ORM 行为用Hint来表述，所以命名为ORMHint
 */
@ScriptDeprecated
public final class ORMHint {

    private static final String INNER_JOIN_TABLES = "orm.inner_join_tables";
    /**
     * The configuration callback builds a fresh set and assigns it here, instead of editing the
     * set that readers already hold.
     */
    private static Set<String> innerJoinTables = new HashSet<>();
    static {
        // The value is a comma-separated list. Each name is trimmed and lowercased, and blank
        // names are dropped. For example, " T_A, ,t_b" becomes {t_a, t_b}. An empty string gives
        // an empty set.
        ConfigurationUtil.observeString(INNER_JOIN_TABLES, "", tables -> {
            Set<String> set = new HashSet<>();
            if (tables.length() > 0) {
                String[] names = tables.split(",");
                for (String table : names) {
                    table = table.trim().toLowerCase();
                    if (table.length() > 0) {
                        set.add(table);
                    }
                }
            }
            innerJoinTables = set;
        });
    }

    @SdkInternal
    public static boolean isInnerJoinConfigured(String tableName) {
        // The argument is lowercased to match how the names were stored, so the match ignores
        // case. A null table name returns false and skips the lookup.
        return tableName == null ? false : innerJoinTables.contains(tableName.toLowerCase());
    }

	/**
	 * JOIN提示
	 */
	private JoinHinter joinHinter;

	private String queryOrders;
	private boolean selectNullIfNotExistsProperty;
	private boolean queryAlone = false;
	/**
	 * The language is read once, when the hint is constructed, not when a query later runs.
	 */
	private Lang lang = Lang.get();
	private Integer cacheSize;
	private boolean isConvertField = true;
	private CacheQueryObjects cacheQueryObjects;
	private boolean NotEqualTransEnable;
	private boolean NotInTransEnable;
	private boolean NotLikeTransEnable;
	private boolean NotNullTransEnable;
	/**
	 * These boxed fields start as null when never set, which lets callers tell "not specified"
	 * apart from an explicit true, false or number.
	 */
	private Boolean ormOptOnCost; //是否启用基于成本的优化器
	private boolean loadMultiLang;
    private Boolean optMainExtJoin;
    private Boolean useInnerJoinOpt;
    private Integer toTempTableSize; //转临时表的阈值

    private Boolean orderByRelevance;//是否按相关字段排序
    private Boolean escapeSpecialChar;//是否转义特殊字符
    private Boolean enableItemclassQuery;//是否开启物料大类查询

    //是否去掉distinct
    private Boolean distinctDisable;
    //查询使用的路由key
	private String queryRouteKey;
	//源单实体的路由key
	private String sourceBillRouteKey;


    /**
	 * JOIN查询的 hint<br>
	 * 哪个实体使用何种JOIN方式
	 */
	@FunctionalInterface
	@SdkPublic
	public interface JoinHinter {
		/**
		 * 用于控制JOIN的hint信息<br>
		 * 返回 null 或 {@link JoinHint#DEFAULT} 时使用默认方式
		 * 
		 * @param entityPath 以{@code '.'}分隔的实体名称
		 * @return JOIN 信息
		 */
		JoinHint hint(String entityPath);
	}

	/**
	 * JOIN方式
	 */
	@SdkPublic
	public enum JoinHint {
		/**
		 * 默认值，由调用方决定，未指定时为 LEFT JOIN
		 */
		DEFAULT("LEFT JOIN"),

		/**
		 * LEFT JOIN
		 */
		LEFT("LEFT JOIN"),

		/**
		 * INNER JOIN
		 */
		INNER("INNER JOIN");

		private String join;

		/**
		 * Both DEFAULT and LEFT produce "LEFT JOIN". DEFAULT is told apart only in joinHint, where
		 * it yields to the fallback.
		 */
		private JoinHint(String join) {
			this.join = join;
		}

		@SdkInternal
		public String getJoin() {
			return this.join;
		}
	}

	public JoinHinter getJoinHinter() {
		return joinHinter;
	}

	/**
	 * 设置JOIN hint 信息
	 * 
	 * @param joinHinter JOIN 提示
	 * @see JoinHinter
	 */
	public void setJoinHinter(JoinHinter joinHinter) {
		this.joinHinter = joinHinter;
	}

	/**
	 * 获取某个实体的 JOIN hint 信息
	 * 
	 * @param entityPath 以{@code '.'}分隔的实体路径
	 * @return 对应的JOIN信息
	 */
	public JoinHint joinHint(String entityPath) {
		// Uses LEFT as the fallback, so a missing hinter or a null or DEFAULT answer resolves to
		// LEFT JOIN.
		return joinHint(entityPath, JoinHint.LEFT);
	}

	/**
	 * 获取某个实体的 JOIN hint 信息
	 * 
	 * @param entityPath 以{@code '.'}分隔的实体路径
	 * @param replaceDefaultHint 替代的默认方式，如果为 null 则使用
	 *            {@link JoinHint#LEFT}
	 * @return 对应的JOIN信息
	 */
	public JoinHint joinHint(String entityPath, JoinHint replaceDefaultHint) {
		// With no hinter installed, hint stays null and the fallback branch is taken.
		JoinHint hint = null;
		if (this.joinHinter != null) {
			hint = this.joinHinter.hint(entityPath);
		}
		// Only a concrete LEFT or INNER from the hinter wins. For example, if the hinter answers
		// DEFAULT and replaceDefaultHint is INNER, the result is INNER. If both are null, the
		// result is LEFT.
		if (hint != null && hint != JoinHint.DEFAULT) {
			return hint;
		} else {
			return (replaceDefaultHint == null) ? JoinHint.LEFT : replaceDefaultHint;
		}
	}

	/**
	 * 获取查询的排序规则
	 * 
	 * @return 获取当前的排序规则
	 */
	@SdkInternal
	public String getQueryOrders() {
		return this.queryOrders;
	}

	/**
	 * 设置查询时的排序
	 */
	@SdkInternal
	public void setQueryOrders(String queryOrders) {
		this.queryOrders = queryOrders;
	}

	@SdkInternal
	public boolean isSelectNullIfNotExistsProperty() {
		return selectNullIfNotExistsProperty;
	}

	@SdkInternal
	public void setSelectNullIfNotExistsProperty(boolean selectNullIfNotExistsProperty) {
		this.selectNullIfNotExistsProperty = selectNullIfNotExistsProperty;
	}

	@SdkInternal
	public boolean isQueryAlone() {
		return queryAlone;
	}

	@SdkInternal
	public void setQueryAlone(boolean queryAlone) {
		this.queryAlone = queryAlone;
	}

	public Lang getLang() {
		return lang;
	}

	public void setLang(Lang lang) {
		this.lang = lang;
	}

	public Integer getCacheSize() {
		return cacheSize;
	}

	public void setCacheSize(Integer cacheSize) {
		this.cacheSize = cacheSize;
	}

	@SdkInternal
	public void setCacheQueryObjects(String cacheQueryObjects) {
		// Each call wraps the raw string in a new CacheQueryObjects, which replaces any earlier
		// value.
		this.cacheQueryObjects = new CacheQueryObjects(cacheQueryObjects);
	}

	@SdkInternal
	public CacheQueryObjects getCacheQueryObjects() {
		// Returns the shared EMPTY instance when nothing has been set, so callers never receive
		// null.
		return this.cacheQueryObjects == null ? CacheQueryObjects.EMPTY : this.cacheQueryObjects;
	}

	@SdkInternal
	public boolean isConvertField() {
		return isConvertField;
	}

	/**
	 * 是否翻译字段名称
	 * 
	 * @param isConvertField 是否翻译字段名称
	 */
	@SdkInternal
	public void $setConvertField(boolean isConvertField) {
		// Defaults to true. Passing false asks query building to keep field names as given.
		this.isConvertField = isConvertField;
	}

	public boolean isNotEqualTransEnable() {
		return NotEqualTransEnable;
	}

	public void setNotEqualTransEnable(boolean notEqualTransEnable) {
		NotEqualTransEnable = notEqualTransEnable;
	}

	public boolean isNotInTransEnable() {
		return NotInTransEnable;
	}

	public void setNotInTransEnable(boolean notInTransEnable) {
		NotInTransEnable = notInTransEnable;
	}

	public boolean isNotLikeTransEnable() {
		return NotLikeTransEnable;
	}

	public void setNotLikeTransEnable(boolean notLikeTransEnable) {
		NotLikeTransEnable = notLikeTransEnable;
	}

	public boolean isNotNullTransEnable() {
		return NotNullTransEnable;
	}

	public void setNotNullTransEnable(boolean notNullTransEnable) {
		NotNullTransEnable = notNullTransEnable;
	}

	public Boolean isOrmOptOnCost() {
		return ormOptOnCost;
	}

	public void setOrmOptOnCost(Boolean ormOptOnCost) {
		this.ormOptOnCost = ormOptOnCost;
	}

	public boolean isLoadMultiLang() {
		return loadMultiLang;
	}

	public void setLoadMultiLang(boolean loadMultiLang) {
		this.loadMultiLang = loadMultiLang;
	}

	public Boolean isOptMainExtJoin() {
		return optMainExtJoin;
	}

	public void setOptMainExtJoin(Boolean optMainExtJoin) {
		this.optMainExtJoin = optMainExtJoin;
	}

	public Boolean isUseInnerJoinOpt() {
		return useInnerJoinOpt;
	}

	public void setUseInnerJoinOpt(Boolean useInnerJoinOpt) {
		this.useInnerJoinOpt = useInnerJoinOpt;
	}

	public void setToTempTableSize(Integer toTempTableSize) {
		this.toTempTableSize = toTempTableSize;
	}

	public Integer getToTempTableSize() {
		return toTempTableSize;
	}

    public Boolean getOrderByRelevance() {
        return orderByRelevance;
    }

    public void setOrderByRelevance(Boolean orderByRelevance) {
        this.orderByRelevance = orderByRelevance;
    }

    public Boolean getEscapeSpecialChar() {
        return escapeSpecialChar;
    }

    public void setEscapeSpecialChar(Boolean escapeSpecialChar) {
        this.escapeSpecialChar = escapeSpecialChar;
    }

    public Boolean getEnableItemclassQuery() {
        return enableItemclassQuery;
    }

    public void setEnableItemclassQuery(Boolean enableItemclassQuery) {
        this.enableItemclassQuery = enableItemclassQuery;
    }

    public Boolean getDistinctDisable() {
        return distinctDisable;
    }

    public void setDistinctDisable(Boolean distinctDisable) {
        this.distinctDisable = distinctDisable;
    }

	public void setQueryRouteKey(String queryRouteKey) {
		this.queryRouteKey = queryRouteKey;
	}

	public String getQueryRouteKey() {
		return this.queryRouteKey;
	}

	public String getSourceBillRouteKey()
	{
		return sourceBillRouteKey;
	}

	public void setSourceBill(String sourceBill) {
			// A null, empty or whitespace-only name returns at once and keeps any route key that
			// was set before.
			if(sourceBill==null|| sourceBill.trim().length()<=0){
				return;
			}
			// Resolves the entity type through ORMConfiguration with a null second argument and
			// stores its database route key. getSourceBillRouteKey returns null until this has run
			// with a non-blank name.
			IDataEntityType dataEntityType = ORMConfiguration.innerGetDataEntityType(sourceBill, null);
			sourceBillRouteKey = dataEntityType.getDBRouteKey();
	}
}
