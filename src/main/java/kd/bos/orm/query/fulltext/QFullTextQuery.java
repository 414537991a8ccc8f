package kd.bos.orm.query.fulltext;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.fulltext.FullTextQuery;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;

/**
 * Full-text matching of property values: the database fallback (LIKE on the property or its
 * language column) and the full-text engine query.
 */
public class QFullTextQuery {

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
	 * True when full-text queries of the ORM are switched on.
	 */
	public static boolean isFullTextEnable() {
		throw new UnsupportedOperationException("pending: QFullTextQuery.isFullTextEnable");
	}

	/**
	 * The full-text engine query.
	 */
	public static FullTextQuery ft() {
		throw new UnsupportedOperationException("pending: QFullTextQuery.ft");
	}

	/**
	 * Primary keys whose language column (for the language) matches the values.
	 */
	public Object[] queryLang(IDataEntityType dt, String property, Lang lang, String[] values, boolean multiValue,
			boolean leftMatch, QFilter matchFilter) {
		throw new UnsupportedOperationException("pending: QFullTextQuery.queryLang");
	}

	/**
	 * Primary keys whose property matches the values.
	 */
	public Object[] queryNormal(IDataEntityType dt, String property, String[] values, boolean multiValue,
			boolean leftMatch, QFilter matchFilter) {
		throw new UnsupportedOperationException("pending: QFullTextQuery.queryNormal");
	}

	/**
	 * The property values of the given primary keys.
	 */
	public Object[] queryPropertyValueByPKs(String entityName, String property, Object[] pks) {
		throw new UnsupportedOperationException("pending: QFullTextQuery.queryPropertyValueByPKs");
	}

	Map<String, IDataEntityType> getEntityTypeCache() {
		return entityTypeCache;
	}
}
