/*
 * Walks the query tree top-down and stores on each query the database configurations that its
 * tables resolve to. The request context is read once and its tenant and account are passed down,
 * so every node is resolved for the same tenant and account.
 */
package kd.bos.orm.query.optimize;

import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.orm.query.multi.SingleQuery;

/**
 * Works out, before the tree is optimized, which database configurations each query reads, so
 * queries on the same database can be merged later.
 */
public class PrepareJoinDB {

	private PrepareJoinDB() {
	}

	/**
	 * Stores the database configurations of every node's query (SingleQuery.setDBConfigSet).
	 */
	public static void prepare(QueryTreeNode root) {
		RequestContext rc = RequestContext.get();
		prepare(root, rc.getTenantId(), rc.getAccountId());
	}

	private static void prepare(QueryTreeNode node, String tenantId, String accountId) {
		SingleQuery query = node.getQuery();
		Set<String> tables = query.getTables(true, true, true, true);
		// The configurations depend on the tenant, the route key of the query's route, the account
		// and the table names.
		query.setDBConfigSet(DataSourceFactory.getDBConfigs(tenantId, query.getDBRoute().getRouteKey(), accountId,
				tables.toArray(new String[tables.size()])));
		for (QueryTreeNode child : node.getChildren()) {
			prepare(child, tenantId, accountId);
		}
	}
}
