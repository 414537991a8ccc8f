/*
 * Finds the primary keys of an entity whose text property matches search values, by building
 * parameterized SQL from the entity's metadata and running it on the entity's database route; it
 * also reads a property's values back for given keys. queryLang searches translated texts through
 * the locale collection and falls back to queryNormal when the type has no such collection or
 * property. Both build their WHERE clause with appendMatch and collect the first column with
 * queryIds. An instance only carries the entity type cache, which queryPropertyValueByPKs needs.
 */
package kd.bos.orm.query.fulltext;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.fulltext.FullTextFactory;
import kd.bos.fulltext.FullTextQuery;
import kd.bos.lang.Lang;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;

/**
 * Full-text matching of property values: the database fallback (LIKE on the property or its
 * language column) and the full-text engine query.
 * <p>
 * A value matches as "%value%" (as "value%" when leftMatch is set; a value holding a % of its own
 * is taken as written). In multi-value mode a value is split at spaces and every part must match;
 * the values of one call are alternatives.
 */
public class QFullTextQuery {

	private static final String LOCALE_ID = "FLocaleId";

	private final Map<String, IDataEntityType> entityTypeCache;

	private QFullTextQuery(Map<String, IDataEntityType> entityTypeCache) {
		this.entityTypeCache = entityTypeCache;
	}

	/**
	 * The database fallback.
	 */
	public static QFullTextQuery db(Map<String, IDataEntityType> entityTypeCache) {
		return new QFullTextQuery(entityTypeCache);
	}

	/**
	 * True when full-text queries of the ORM are switched on: the system property
	 * "elasticsearch.server.quicksearch" configures the engine (its "enable" property not false)
	 * and "ft.enable" is not false.
	 */
	public static boolean isFullTextEnable() {
		// Unset counts as true; any value other than "true", in any case, switches full text off.
		if (!Boolean.parseBoolean(System.getProperty("ft.enable", "true"))) {
			return false;
		}
		String config = System.getProperty("elasticsearch.server.quicksearch");
		if (config == null || config.trim().length() == 0) {
			return false;
		}
		Properties properties = new Properties();
		try {
			// The setting is parsed as properties text, so a line "enable=false" turns the engine
			// off, while a missing or blank enable key keeps it on.
			properties.load(new StringReader(config));
		} catch (IOException e) {
			return false;
		}
		String enable = properties.getProperty("enable");
		return enable == null || enable.trim().length() == 0 || Boolean.parseBoolean(enable.trim());
	}

	/**
	 * The full-text engine query.
	 */
	public static FullTextQuery ft() {
		return FullTextFactory.getFullTextQuery();
	}

	/**
	 * Primary keys whose language column (for the language) matches the values. A property also
	 * stored in the main table (global text) matches there too when the language text is empty.
	 */
	public Object[] queryLang(IDataEntityType dt, String property, Lang lang, String[] values, boolean multiValue,
			boolean leftMatch, QFilter matchFilter) {
		ICollectionProperty localeProperty = getLocaleProperty(dt);
		if (localeProperty == null) {
			return queryNormal(dt, property, values, multiValue, leftMatch, matchFilter);
		}
		IDataEntityType localeType = localeProperty.getItemType();
		// The property is looked up among the locale rows' properties; a name with no translated
		// column uses the plain search instead.
		IDataEntityProperty langProperty = getProperty(localeType, property);
		if (langProperty == null) {
			return queryNormal(dt, property, values, multiValue, leftMatch, matchFilter);
		}
		String pk = dt.getPrimaryKey().getAlias();
		String langTable = withGroup(localeType.getAlias(), localeProperty.getTableGroup());
		String fk = foreignKey(localeProperty, pk);
		String localeColumn = localeColumn(localeType);
		String cp = ORMUtil.getLikeCP(dt);
		List<Object> params = new ArrayList<>();
		// The language goes first because the locale column's ? comes before every pattern in both
		// SQL shapes; a null language means the current one.
		params.add(String.valueOf(lang == null ? Lang.get() : lang));
		StringBuilder sql = new StringBuilder(256);
		IDataEntityProperty mainProperty = getProperty(dt, property);
		// Global-text shape: the left join keeps main rows that have no language row, and the main
		// column is searched only where the language text is null or a single space. The values
		// are matched twice, once per column, so the parameters are the language followed by two
		// full sets of patterns.
		if (mainProperty != null && !mainProperty.isDbIgnore() && mainProperty.getAlias() != null
				&& mainProperty.getAlias().length() > 0) {
			String langColumn = "B." + langProperty.getAlias();
			sql.append("/*ORM*/ SELECT A.").append(pk).append(" FROM ")
					.append(withGroup(dt.getAlias(), mainProperty.getTableGroup())).append(" A LEFT JOIN ")
					.append(langTable).append(" B ON B.").append(fk).append("=A.").append(pk).append(" AND B.")
					.append(localeColumn).append("=? WHERE (");
			appendMatch(sql, params, langColumn, cp, values, multiValue, leftMatch);
			sql.append(") OR ((").append(langColumn).append(" IS NULL OR ").append(langColumn).append(" = ' ') AND (");
			appendMatch(sql, params, "A." + mainProperty.getAlias(), cp, values, multiValue, leftMatch);
			sql.append("))");
		} else {
			// Without a stored main column, keys are read straight from the language table's owner
			// column, limited to the one language.
			sql.append("/*ORM*/ SELECT B.").append(fk).append(" FROM ").append(langTable).append(" B WHERE B.")
					.append(localeColumn).append("=? AND (");
			appendMatch(sql, params, "B." + langProperty.getAlias(), cp, values, multiValue, leftMatch);
			sql.append(')');
		}
		return queryIds(dt, sql.toString(), params);
	}

	/**
	 * Primary keys whose property matches the values.
	 */
	public Object[] queryNormal(IDataEntityType dt, String property, String[] values, boolean multiValue,
			boolean leftMatch, QFilter matchFilter) {
		IDataEntityProperty p = getProperty(dt, property);
		// A missing property is an error here, whereas queryLang falls back to this method.
		if (p == null) {
			throw new IllegalArgumentException(dt.getName() + " has no property " + property);
		}
		String pk = dt.getPrimaryKey().getAlias();
		List<Object> params = new ArrayList<>();
		StringBuilder sql = new StringBuilder(128);
		sql.append("/*ORM*/ SELECT ").append(pk).append(" FROM ").append(withGroup(dt.getAlias(), p.getTableGroup()))
				.append(" WHERE ");
		// ORMUtil.getField gives the property's column, and getLikeCP gives the entity's
		// comparison operator.
		appendMatch(sql, params, ORMUtil.getField(p), ORMUtil.getLikeCP(dt), values, multiValue, leftMatch);
		return queryIds(dt, sql.toString(), params);
	}

	/**
	 * The property values of the given primary keys, in the order of the keys (null for a key not
	 * found). A translated property is read in the current language.
	 */
	public Object[] queryPropertyValueByPKs(String entityName, String property, Object[] pks) {
		// A null or empty key array returns an empty array without a database call.
		Object[] result = new Object[pks == null ? 0 : pks.length];
		if (result.length == 0) {
			return result;
		}
		IDataEntityType dt = ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache);
		String pk = dt.getPrimaryKey().getAlias();
		IDataEntityProperty p = getProperty(dt, property);
		List<Object> params = new ArrayList<>(pks.length + 1);
		StringBuilder sql = new StringBuilder(128);
		// A stored property is read from its own table, table group included. Otherwise the same
		// name is read as a translated text in the current language, and an error is raised when
		// neither exists.
		if (p != null && !ORMUtil.isDbIgnore(p)) {
			sql.append("/*ORM*/ SELECT ").append(pk).append(", ").append(ORMUtil.getField(p)).append(" FROM ")
					.append(withGroup(dt.getAlias(), p.getTableGroup())).append(" WHERE ").append(pk).append(" IN (");
		} else {
			ICollectionProperty localeProperty = getLocaleProperty(dt);
			IDataEntityProperty langProperty = localeProperty == null ? null
					: getProperty(localeProperty.getItemType(), property);
			if (langProperty == null) {
				throw new IllegalArgumentException(dt.getName() + " has no property " + property);
			}
			String fk = foreignKey(localeProperty, pk);
			String localeColumn = localeColumn(localeProperty.getItemType());
			sql.append("/*ORM*/ SELECT ").append(fk).append(", ").append(langProperty.getAlias()).append(" FROM ")
					.append(withGroup(localeProperty.getItemType().getAlias(), localeProperty.getTableGroup()))
					.append(" WHERE ").append(localeColumn).append("=? AND ").append(fk).append(" IN (");
			params.add(String.valueOf(Lang.get()));
		}
		// One ? per key, so three keys give IN (?,?,?).
		for (int i = 0; i < pks.length; i++) {
			sql.append(i == 0 ? "?" : ",?");
			params.add(pks[i]);
		}
		sql.append(')');
		// Rows are keyed by the string form of the key, so a Long 5 and a String "5" meet. A key
		// with several rows keeps the last row read.
		Map<String, Object> values = DB.query(DBRoute.of(dt.getDBRouteKey()), sql.toString(), params.toArray(), rs -> {
			Map<String, Object> map = new HashMap<>();
			while (rs.next()) {
				map.put(String.valueOf(rs.getObject(1)), rs.getObject(2));
			}
			return map;
		});
		// Walking pks again restores the caller's order and leaves null for keys with no row; a
		// repeated key gets the same value twice.
		for (int i = 0; i < pks.length; i++) {
			result[i] = values.get(String.valueOf(pks[i]));
		}
		return result;
	}

	/**
	 * "(c like ?) OR (c like ? AND c like ?) ..." for the values (and their parts).
	 */
	private static void appendMatch(StringBuilder sql, List<Object> params, String column, String cp, String[] values,
			boolean multiValue, boolean leftMatch) {
		boolean firstValue = true;
		for (String value : values) {
			// In multi-value mode the parts come from QMatches.splitMultiValue, and a value that
			// yields no parts is skipped entirely.
			String[] parts = multiValue ? QMatches.splitMultiValue(value) : new String[] { value };
			if (parts.length == 0) {
				continue;
			}
			// Each value is one parenthesized group and its parts are ANDed, e.g. multi-value {"a
			// b", "c"} gives "(col cp ? AND col cp ?) OR (col cp ?)" with three parameters.
			sql.append(firstValue ? "(" : " OR (");
			firstValue = false;
			for (int i = 0; i < parts.length; i++) {
				if (i > 0) {
					sql.append(" AND ");
				}
				sql.append(column).append(' ').append(cp).append(" ?");
				// leftMatch appends only a trailing %, so "ab" becomes "ab%"; otherwise
				// QMatches.appendWildcard builds the pattern.
				params.add(leftMatch ? parts[i] + '%' : QMatches.appendWildcard(parts[i]));
			}
			sql.append(')');
		}
		// When no value gave a part, 1!=1 makes the clause match nothing, so the SQL stays valid
		// and returns no keys.
		if (firstValue) {
			sql.append("1!=1");
		}
	}

	private static Object[] queryIds(IDataEntityType dt, String sql, List<Object> params) {
		// The first column of each row becomes a key, in the order the database returns the rows.
		return DB.query(DBRoute.of(dt.getDBRouteKey()), sql, params.toArray(), rs -> {
			List<Object> ids = new ArrayList<>();
			while (rs.next()) {
				ids.add(rs.getObject(1));
			}
			return ids.toArray();
		});
	}

	private static String withGroup(String table, String group) {
		// A null or empty group keeps the table name; group g on t_a gives t_a_g.
		return group == null || group.length() == 0 ? table : table + '_' + group;
	}

	/**
	 * The collection property of the type's translations, or null.
	 */
	private static ICollectionProperty getLocaleProperty(IDataEntityType dt) {
		// The first collection whose item type is a multi-language type wins.
		for (IDataEntityProperty p : dt.getProperties()) {
			if (p instanceof ICollectionProperty
					&& ORMConfiguration.isMultiLangDataEntityType(((ICollectionProperty) p).getItemType())) {
				return (ICollectionProperty) p;
			}
		}
		return null;
	}

	/**
	 * The column of the language rows that holds the owner's key: the collection's FK column, else
	 * the owner's primary key column.
	 */
	private static String foreignKey(ICollectionProperty localeProperty, String pk) {
		String fk = localeProperty.getFkFieldName();
		return fk == null || fk.length() == 0 ? pk : fk;
	}

	/**
	 * The column of the language rows that holds the language.
	 */
	private static String localeColumn(IDataEntityType localeType) {
		IDataEntityProperty localeId = getProperty(localeType, "localeid");
		// FLocaleId is used when the type has no localeid property or that property has no alias.
		if (localeId != null && localeId.getAlias() != null && localeId.getAlias().length() > 0) {
			return localeId.getAlias();
		}
		return LOCALE_ID;
	}

	private static IDataEntityProperty getProperty(IDataEntityType type, String name) {
		// The exact name is tried first, then the first property whose name matches ignoring case.
		IDataEntityProperty p = type.getProperties().get(name);
		if (p == null) {
			for (IDataEntityProperty candidate : type.getProperties()) {
				if (candidate.getName().equalsIgnoreCase(name)) {
					return candidate;
				}
			}
		}
		return p;
	}
}
