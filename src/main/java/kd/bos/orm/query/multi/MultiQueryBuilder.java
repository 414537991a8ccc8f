package kd.bos.orm.query.multi;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Plans a query: splits the selected, filtered, ordered and grouped object paths into single
 * queries (each one SQL statement) and builds the multi query that runs and joins them.
 */
class MultiQueryBuilder {

	private final MultiQueryParameter mp;

	MultiQueryBuilder(MultiQueryParameter mp) {
		this.mp = mp;
	}

	MultiQuery build() {
		throw new UnsupportedOperationException("pending: MultiQueryBuilder.build");
	}

	/**
	 * The entity type reached by an object path, and the last segment of the path.
	 */
	static class EntityTypeItem {
		final IDataEntityType type;
		final String subObj;

		EntityTypeItem(IDataEntityType type, String subObj) {
			this.type = type;
			this.subObj = subObj;
		}
	}
}
