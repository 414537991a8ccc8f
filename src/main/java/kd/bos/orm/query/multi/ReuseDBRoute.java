/*
 * Picks the route a query runs on: a route passed in always wins, otherwise one is built from the
 * entity type's route key.
 */
package kd.bos.orm.query.multi;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;

/**
 * The route a single query runs on.
 */
public class ReuseDBRoute {

	private ReuseDBRoute() {
	}

	/**
	 * The given route, or the route of the entity's route key when none is given.
	 */
	public static DBRoute useDBRoute(IDataEntityType entityType, DBRoute given) {
		if (given != null) {
			return given;
		}
		return DBRoute.of(entityType.getDBRouteKey());
	}
}
