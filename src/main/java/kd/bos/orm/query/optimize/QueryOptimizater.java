/*
 * Plans and runs a query spread over several single-table queries arranged as a tree, and returns
 * one DataSet. query builds the tree and takes a shortcut for a lone query without subquery nodes.
 * Otherwise it either runs every node separately when optimization is off, or first moves fields
 * up, merges same-database joins and rewrites order-bys, then runs nodes by primary-key role,
 * custom order and cost role before finallyMultiQuery joins all results in memory. The
 * queryRootWithTop flag is shared state: query sets it first, and roleOnCost and finallyMultiQuery
 * may later widen it. removeOrderOnSQL strips ordering from SQL when it must be applied after the
 * join, and finallyMultiQuery reapplies it.
 */
package kd.bos.orm.query.optimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.bundle.BosRes;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.PeekingDataSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.dataentity.AggregateFuncs;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMOptimization;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.multi.OrderByInfo;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.PropertySegExpress;
import kd.bos.orm.query.multi.QueryUtils;
import kd.bos.orm.query.multi.SingleQuery;
import kd.bos.orm.util.CollectionUtils;

/**
 * 多表查询优化器
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class QueryOptimizater {
	
	// Where order-by clauses were found in the tree: nowhere, only on the root node, only on child
	// nodes, or on both; this decides whether sorting stays in SQL or runs on the joined result.
	private static enum MixedOrder{
		none,
		main,
		sub,
		mainAndSub
	}
	
	// Result of removeOrderOnSQL: mo is the classification, and outerOrderBys holds the clauses
	// taken out of SQL that finallyMultiQuery must sort by after joining.
	private static class OrderInfo{
		MixedOrder mo;
		List<OrderByInfo> outerOrderBys;
	}
	
	final ORMOptimization opt;
	
	final QContext allCtx;
	
	// Row-count limit passed to every peeking query here, copied once from opt in the constructor.
	final int roleOnCostThreshold;
	
	// Helper built with this optimizer; it does the field move-up, the role-down and role-up
	// queries and the final join used below.
	private QueryOptimizeMate mate = new QueryOptimizeMate(this);
	
	/** 最上层查询是否走tops模式 */
	private boolean queryRootWithTop;

	private static final Log logger = LogFactory.getLog(QueryOptimizater.class);
	
	// Fields the caller asked for; finallyMultiQuery matches their aliases, ignoring case, against
	// the root's select fields to decide whether the root alone can answer the query.
	private final PropertyField[] userSelectFields;
	
	public QueryOptimizater(ORMOptimization opt, PropertyField[] userSelectFields, QContext allCtx) {
		this.opt = opt;
		this.userSelectFields = userSelectFields;
		this.roleOnCostThreshold = opt.getRoleOnCostThreshold();
		this.allCtx = allCtx;
	}

	public boolean isQueryRootWithTop() {
		return queryRootWithTop;
	}

	public DataSet query(String algoKey, SingleQuery[] queries) {
		QueryTreeNode root = QueryTreeNode.create(queries);
		// The tree is rebuilt before any branch, so both the single and multi paths see the
		// rebuilt queries.
		QueryUtils.rebuildRecursion(algoKey, root);
		// Top mode for the root starts true only for a single query; roleOnCost and
		// finallyMultiQuery may set it later.
		this.queryRootWithTop = (queries.length == 1);
		
		// A single query with no subquery nodes needs no join, so only the order-by rewrite is
		// done before it runs directly.
		if(queries.length == 1 && CollectionUtils.isEmpty(root.getQuery().getSubQueryNodes())) {
			// 单表或继承查询时，只需替换排序字段即可
			replaceOrderBy(root);
			return finallySingleQuery(algoKey, root);
		}
		
		// 优化关闭时，各节点分别查询后在内存中关联
		if(opt.isTurnOff()) {
			// With optimization off, the order classification is still needed; passing true makes
			// finallyMultiQuery query each node plainly without any peeking roles.
			OrderInfo oi = removeOrderOnSQL(algoKey, root);
			return finallyMultiQuery(algoKey, root, oi, true);
		}
		
		if(opt.isJoinInSameDatabase()) PrepareJoinDB.prepare(root); // 提前准备库，后期方便合并
		
		reduceUnnessesaryJoin(root); // 消除不需要的字段，如只需要引用id时，只把id查出来，其他字段就不取了
		
		joinInSameDatabase(root); // 处理可以合并到数据库的查询：同一数据库，左右表在一个库
		
		replaceOrderBy(root); // 替换order by
		
		// Same-database merging can fold every child into the root, leaving a leaf that is run as
		// a single query in top mode.
		if(root.isLeaf()) {
			// 合并后只剩根节点时，直接按单表查询
			this.queryRootWithTop = true;
			return finallySingleQuery(algoKey, root);
		} else {
			OrderInfo oi = removeOrderOnSQL(algoKey, root);
			// 角色分类并执行查询：pk作为压解析角色
			if(mate.withRoleOnPK(root)) {
				// Turning the root's PK role off keeps roleOnPK from peeking the root, so its own
				// top limit is applied when it is finally queried.
				if(root.getQuery().getTop() >= 0 && root.isPkRoleOn()) {
					root.setPkRoleOn(false); // 本身带有top的，关闭根节点的pk角色
				}
				
				roleOnPK(algoKey, root);
			}
			
			// 按自定义的查询顺序查询
			QueryOrders customerOrders = QueryOrders.customerOrders(allCtx.getORMHint().getQueryOrders(), root);
			// Custom orders from the ORM hint run only when they resolve to an effect on this
			// tree.
			if(customerOrders.effect()) {
				queryWithOrders(algoKey, customerOrders, root);
			}
			
			// 存在成本角色或开启forcePush时，按成本查询
			if(mate.withRoleOnCost(root) ||  opt.isForcePushEnabled()) {
				roleOnCost(algoKey, root);
			}
			// Passing false selects the optimized path, where already peeked nodes are reused and
			// the rest are queried by role.
			return finallyMultiQuery(algoKey, root, oi, false);
		}
	}

	// Returns the tree after the same planning steps as query, without rebuilding recursion,
	// rewriting order-bys or running any node query; a single query is returned untouched.
	public QueryTreeNode getOptimalQueryTreeNode(SingleQuery[] queries) {
		QueryTreeNode root = QueryTreeNode.create(queries);
		this.queryRootWithTop = (queries.length == 1);
		if(queries.length != 1) {
			if(opt.isTurnOff()) {
				removeOrderOnSQL(null, root);
			} else {
				if(opt.isJoinInSameDatabase()) PrepareJoinDB.prepare(root); // 提前准备库，后期方便合并
				reduceUnnessesaryJoin(root); // 消除不需要的字段，如只需要引用id时，只把id查出来，其他字段就不取了
				joinInSameDatabase(root); // 处理可以合并到数据库的查询：同一数据库，左右表在一个库
			}
		}
		return root;
	}

	// For each node, replaces a single-property order-by whose last segment is the primary key of
	// an entity that has a parent entity item, when that property's parent is not an entry entity
	// and the query has no distinct. For example, "org.id" with pos 3 becomes the parent's full
	// object name plus ".org".
	private void replaceOrderBy(QueryTreeNode root) {
		root.accept(new QueryTreeNodeVisitor() {
			@Override
			public void visit(QueryTreeNode node) {
				SingleQuery query = node.getQuery();
				List<OrderByInfo> orderBys = query.getOrderInfoList();
				if(orderBys != null && !orderBys.isEmpty()) {
					boolean resetOrderBy = false;
					for(OrderByInfo ob : orderBys) {
						PropertySegExpress pe = ob.getPropertySegExpress();
						if(pe != null && !pe.isExpress()) {
							// Only the first property name is inspected; order items that are
							// expressions are never rewritten.
							String fullPropertyName = pe.getFullPropertyNames().get(0);
							int pos = fullPropertyName.lastIndexOf('.');
							// pos > 0 requires a dot after the first character, so bare property
							// names are left as they are.
							if(pos > 0) {
								String propertyName = fullPropertyName.substring(pos + 1);
								EntityItem ei = query.getAllCtx().getEntityItem(ob.getFullObjectName());
								IDataEntityProperty ptype = ei.getPropertyItem(propertyName).getPropertyType();
								if(ei.getParentEntityItem() != null 
										&& !ORMConfiguration.isEntryEntityType(ptype.getParent()) 
										&& ei.entityType.getPrimaryKey().getName().equalsIgnoreCase(ptype.getName()) 
										&& !query.isHasDistinct()) {
									ob.replaceWhenOneProperty(new PropertyField(ei.getParentEntityItem().getFullObjectName() 
											+ '.' + fullPropertyName.substring(0, pos)));
									if(!resetOrderBy) resetOrderBy = true;
								}
							}
						}
					}
					if(resetOrderBy) {
						// The query is rebuilt once per node, and only when at least one item
						// changed.
						node.setQuery(query.optRebuild());
					}
				}
				// The visitor descends by hand, so every node in the tree is visited exactly once.
				for (QueryTreeNode subNode : node.getChildren()) {
					subNode.accept(this);
				}
			}
		});
	}

	// Makes two passes: the first only records whether the root or any other node has order-bys,
	// the second moves clauses out of SQL when sorting must happen after the join.
	private OrderInfo removeOrderOnSQL(final String algoKey, final QueryTreeNode root) {
		final AtomicBoolean main = new AtomicBoolean(false);
		final AtomicBoolean sub = new AtomicBoolean(false);
		
		root.accept(new QueryTreeNodeVisitor() {
			@Override
			public void visit(QueryTreeNode node) {
				List<OrderByInfo> orderBys = node.getQuery().getOrderInfoList();
				if(orderBys != null && !orderBys.isEmpty()) {
					// Identity comparison: only the root node itself counts as main; every other
					// node counts as sub.
					if(root == node) {
						main.set(true);
					} else {
						sub.set(true);
					}
				}
				for (QueryTreeNode subNode : node.getChildren()) {
					subNode.accept(this);
				}
			}
		});
		
		final MixedOrder mo;
		if(main.get()) {
			if(sub.get()) {
				// 主表和子表都有排序
				mo = MixedOrder.mainAndSub;
			} else {
				mo = MixedOrder.main;
			}
		} else {
			if(sub.get()) {
				mo = MixedOrder.sub;
			} else {
				mo = MixedOrder.none;
			}
		}
		
		final List<OrderByInfo> outerOrderBys = new ArrayList<OrderByInfo>();
		// When only the root orders, clauses stay in SQL; for sub or mainAndSub, every node still
		// ordering in SQL, the root included, has its clauses moved to outerOrderBys and its query
		// rebuilt without them.
		final boolean orderByOnSQL = (mo == MixedOrder.main);
		final boolean withOrder = (mo != MixedOrder.none);
		if(withOrder) {
			root.accept(new QueryTreeNodeVisitor() {
				@Override
				public void visit(QueryTreeNode node) {
					SingleQuery query = node.getQuery();
					List<OrderByInfo> orderBys = query.getOrderInfoList();
					if(orderBys != null && !orderBys.isEmpty()) {
						if(!orderByOnSQL && query.isOrderByOnSQL()) {
							outerOrderBys.addAll(orderBys);
							query.setOrderByOnSQL(false);
							query = query.optRebuild();
							node.setQuery(query);
						}
					}
					for (QueryTreeNode subNode : node.getChildren()) {
						subNode.accept(this);
					}
				}
			});
		}
		
		// Marks the shared context whenever any node orders, even when sorting stays in SQL.
		if(mo != MixedOrder.none) {
			QContext allCtx = root.getQuery().getAllCtx();
			allCtx.setHasOrderField(true);
		}
		OrderInfo oi = new OrderInfo();
		oi.mo = mo;
		oi.outerOrderBys = outerOrderBys;
		return oi;
	}

	// Reuses a data set already fetched by a peeking step; otherwise the root runs its full query.
	DataSet finallySingleQuery(String algoKey, QueryTreeNode root) {
		if(root.getPeekingDataSet() == null) {
			return root.getQuery().query(algoKey, true);
		} else {
			return root.getPeekingDataSet().getDataSet();
		}
	}

	// Saves each node's cost-role flag, switches all flags off, then peeks the ordered nodes one
	// by one and restores the saved flags at the end. A node that already has a peeked data set is
	// skipped.
	private void queryWithOrders(final String algoKey, QueryOrders orders, QueryTreeNode root) {
		final Map<QueryTreeNode, Boolean> originCostMap = new HashMap<QueryTreeNode, Boolean>();
		root.accept(new QueryTreeNodeDeepVisitor() {
			// A deep visitor is used so the snapshot covers every node in the tree, not just the
			// ordered ones.
			protected void deepFirstVisit(QueryTreeNode node) {
				originCostMap.put(node, Boolean.valueOf(node.isCostRoleOn()));
			};
		});
		
		// 临时关闭所有的成本查询
		for (QueryTreeNode node : originCostMap.keySet()) {
			node.setCostRoleOn(false);
		}
		for (QueryTreeNode node : orders.getOrderQueryTreeNode()) {
			if(node.getPeekingDataSet() == null) {
				PeekingDataSet pds = node.queryPeeking(algoKey, roleOnCostThreshold);
				node.setPeekingDataSet(pds);
				// With a threshold of 1000, a node that returns 200 rows triggers roleOnCost over
				// the whole tree; a node reaching 1000 rows does not.
				if(pds.getPeekingRowCount() < roleOnCostThreshold) {
					// 一定在小于阈值时，再触发
					roleOnCost(algoKey, root);
				}
			}
		}
		for (Entry<QueryTreeNode, Boolean> entry : originCostMap.entrySet()) {
			// 还原所有的成本查询配置
			QueryTreeNode node = entry.getKey();
			node.setCostRoleOn(entry.getValue().booleanValue());
		}
	}

	/** 
	 * 查询各节点并关联成最终结果集，按需在内存中排序
	 */
	DataSet finallyMultiQuery(final String algoKey, final QueryTreeNode root, OrderInfo oi, boolean optOFF) {
		// Maps each queried node to its result set; joinAll consumes this map, and nodes never
		// queried are simply absent.
		final Map<QueryTreeNode, DataSet> dsMap = new HashMap<QueryTreeNode, DataSet>();
		if(optOFF) {
			// 优化关闭时，逐个节点查询
			root.accept(new QueryTreeNodeVisitor() {
				public void visit(QueryTreeNode node) {
					DataSet ds;
					if(node.getPeekingDataSet() == null) {
						// With optimization off, the root uses top mode only when queryRootWithTop
						// was already set; every other node runs a plain query.
						if(queryRootWithTop && node == root) {
							ds = node.getQuery().queryWithTop(algoKey); // 最上层结果走TOPS
						} else {
							ds = node.getQuery().query(algoKey, false);
						}
						dsMap.put(node, ds);
					} else {
						dsMap.put(node, node.getPeekingDataSet().getDataSet());
					}
					for (QueryTreeNode subNode : node.getChildren()) {
						subNode.accept(this);
					}
				};
			});
		} else {
			// Takes the smaller of the two thresholds; for example 500 and 1000 give 500, used for
			// both the root peek and the role-down pass.
			final int roleDownThreshold = Math.min(opt.getRootForcePushDownCostThreshold(), roleOnCostThreshold);
			if(root.getPeekingDataSet() == null) {
				// 根节点已包含全部用户字段且子节点全部上推时，直接在根上以TOPS模式查询
				if(oi.mo == MixedOrder.none || oi.mo == MixedOrder.main) {
					PropertyField[] rootSelectFields = root.getQuery().getSelectFields();
					// A root selecting fewer fields than the user requested cannot hold all of
					// them, so the alias check is skipped.
					if(rootSelectFields.length >= userSelectFields.length) { // 先按字段长度过滤
						boolean onSelectRootField = true;
						Set<String> rootSelectAlias = new HashSet<String>(userSelectFields.length);
						for (PropertyField pf : rootSelectFields) {
							rootSelectAlias.add(pf.getAlias().toLowerCase());
						}
						for (PropertyField pf : userSelectFields) {
							if(!rootSelectAlias.contains(pf.getAlias().toLowerCase())) {
								onSelectRootField = false;
								break;
							}
						}
						if(onSelectRootField) { // 判断根上是否有全部注册字段
							// Starts true and turns false at the first non-root node not pushed
							// up; descent stops below such a node, and the root itself is never
							// checked.
							final AtomicBoolean allPushUp = new AtomicBoolean(true);
							root.accept(new QueryTreeNodeVisitor() {
								@Override
								public void visit(QueryTreeNode node) {
									if(node != root) {
										if(!node.isPushUp()) {
											allPushUp.set(false);
										} else {
											for (QueryTreeNode subNode : node.getChildren()) {
												subNode.accept(this);
											}
										}
									} else {
										for (QueryTreeNode subNode : node.getChildren()) {
											subNode.accept(this);
										}
									}
								}
							});
							
							if(allPushUp.get()) {
								queryRootWithTop = true;
								// Aggregates go to SQL only when the config flag is on; a failing
								// group-by aggregate is logged and falls back to the plain top
								// query below.
								if(ORMConfig.AGGREGATE_CROSSDB_BY_SQL.getBoolean()) {
									//聚合在数据库实现
									if(allCtx.isAggregate()){
										return crossDBAggreteIntoSqlAggregate(algoKey,root);
									}
									if(allCtx.isAggregateByGroup()){
										try {
											return crossDBAggreteGroupBySql(algoKey,root);
										} catch (Exception e) {
											logger.error("aggregate by sql error:",e);
										}
									}
								}
								return root.getQuery().queryWithTop(algoKey, true);
							}
						}
					}
				}
				
				// queryRootWithTop may have been set earlier by roleOnCost; the root is then
				// peeked in top mode and its data set recorded before the other nodes run.
				if(queryRootWithTop) {
					PeekingDataSet pds = root.getQuery().queryPeekingWithTop(algoKey, roleDownThreshold);
					root.setPeekingDataSet(pds);
					dsMap.put(root, pds.getDataSet());
				}
			}
			
			// 开启所有节点的成本角色
			root.accept(new QueryTreeNodeDeepVisitor() {
				@Override
				protected void deepFirstVisit(QueryTreeNode node) {
					node.setCostRoleOn(true);
				}
			});
			
			// 对数据进行压解析查询
			mate.queryWithRoleDown(algoKey, root, roleDownThreshold);
			// Default orders cover nodes that still have no peeked data set after the role-down
			// pass.
			queryWithOrders(algoKey, QueryOrders.defaultOrders(root), root);
			
			root.accept(new QueryTreeNodeDeepVisitor() {
				@Override
				protected void deepFirstVisit(QueryTreeNode node) {
					// Entries already in the map, such as the root's top-mode set, are kept; other
					// nodes contribute their peeked data set when they have one.
					if(!dsMap.containsKey(node) && node.getPeekingDataSet() != null) {
						dsMap.put(node, node.getPeekingDataSet().getDataSet());
					}
				}
			});
		}
		
		// 移除存在子查询的节点
		preJoin(root, dsMap);
		
		// 关联所有字段值
		DataSet ret = mate.joinAll(root, dsMap);
		// Outer clauses were gathered in tree-visit order, so they are sorted back into the root's
		// declared order-by order before use.
		if(oi.mo == MixedOrder.mainAndSub || oi.mo == MixedOrder.sub) {
			RowMeta rm = ret.getRowMeta();
			List<OrderByInfo> allOrderByList = root.getQuery().getAllOrderByList();
			final Map<OrderByInfo, Integer> indexMap = new HashMap<OrderByInfo, Integer>(allOrderByList.size());
			int index = 0;
			for (OrderByInfo item : allOrderByList) {
				indexMap.put(item, index++);
			}
			Collections.sort(oi.outerOrderBys, new Comparator<OrderByInfo>() {
				@Override
				public int compare(OrderByInfo o1, OrderByInfo o2) {
					return indexMap.get(o1) - indexMap.get(o2);
				}
			});
			String[] orderBys = new String[oi.outerOrderBys.size()];
			for (int i = 0, n = oi.outerOrderBys.size(); i < n; i++) {
				orderBys[i] = oi.outerOrderBys.get(i).toString();
				// Every outer order field must appear in the joined row meta; otherwise a
				// RuntimeException lists the field, all clauses and the row meta.
				if(rm.getField(oi.outerOrderBys.get(i).getPropertySegExpress().toString(), false) == null) {
					throw new RuntimeException(BosRes.get("bos-ormengine", "QueryOptimizater_0", "[Outer order]select field must contains order by property %1$s，all=%2$s，RowMeta=%3$s。"
							, new Object[]{oi.outerOrderBys.get(i).getPropertySegExpress(), oi.outerOrderBys, rm}));
				}
			}
			return ret.orderBy(orderBys);
		} else if(oi.mo == MixedOrder.main){
			// The root's order-bys are reapplied only if every field is present in the joined
			// result; if any is missing, the joined set is returned unsorted without error.
			RowMeta rm = ret.getRowMeta();
			List<OrderByInfo> allOrderByList = root.getQuery().getAllOrderByList();
			String[] orderBys = new String[allOrderByList.size()];
			boolean validated = true;
			for (int i = 0, n = allOrderByList.size(); i < n; i++) {
				orderBys[i] = allOrderByList.get(i).toString();
				if(rm.getField(allOrderByList.get(i).getPropertySegExpress().toString(), false) == null) {
					validated = false;
					break;
				}
			}
			if(validated) {
				return ret.orderBy(orderBys);
			}
		}
		return ret;
	}

	private boolean reduceUnnessesaryJoin(QueryTreeNode root) {
		// Returns false without touching the tree when the option is off; otherwise reports
		// whether mate moved any field.
		if(!opt.isReduceUnnessesaryJoin()) return false;
		
		AtomicBoolean optimized = new AtomicBoolean(false);
		mate.moveUpField(root, optimized);
		return optimized.get();
	}

	private void joinInSameDatabase(QueryTreeNode root) {
		// Merging needs the option on and at least one child node.
		if(!opt.isJoinInSameDatabase() || root.isLeaf()) {
			return;
		}
		
		QueryUtils.joinInSameDatabase(root);
	}

	private void roleOnPK(final String algoKey, QueryTreeNode root) {
		// Deep-first, each node with its PK role on is peeked and keeps its data set; later steps
		// check for that data set and do not query the node again.
		root.accept(new QueryTreeNodeDeepVisitor() {
			
			@Override
			protected void deepFirstVisit(QueryTreeNode node) {
				if(node.isPkRoleOn()) {
					PeekingDataSet pds = node.queryPeeking(algoKey, roleOnCostThreshold);
					node.setPeekingDataSet(pds);
				}
			}
		});
	}

	private void roleOnCost(final String algoKey, QueryTreeNode root) {
		// forcePush时：子节点先压下查询，再逐层上推，最后尝试上推到根节点
		if(opt.isForcePushEnabled()) {
			// With forcePush, direct children are pushed down, every node is tried for role up,
			// and direct children are pushed down again.
			for (QueryTreeNode child : root.getChildren()) {
				mate.queryWithRoleDown(algoKey, child, roleOnCostThreshold);
			}
			root.accept(new QueryTreeNodeDeepVisitor() {
				@Override
				protected void deepFirstVisit(QueryTreeNode node) {
					mate.queryWithRoleUp(algoKey, node, false, true);
				}
			});
			for (QueryTreeNode child : root.getChildren()) {
				mate.queryWithRoleDown(algoKey, child, roleOnCostThreshold);
			}
			// True when any direct child still has no peeked data set after those passes.
			boolean hasPending = false;
			for (QueryTreeNode child : root.getChildren()) {
				if(child.getPeekingDataSet() == null) {
					hasPending = true;
					break;
				}
			}
			// 仍有未查询的子节点时，若root无原始过滤条件且无参数，或配置了force-push-to-root，则所有节点开启成本角色并上推
			if(hasPending && ((!root.isWithOriginFilter() 
					&& (root.getQuery().getQueryParameter().getParams() == null 
						|| root.getQuery().getQueryParameter().getParams().length == 0)) || opt.isForcePushToRoot())) {
				// When children are pending and either the root has no original filter and no
				// query parameters, or force-push-to-root is set, every node gets its cost role
				// and another role-up pass runs.
				root.accept(new QueryTreeNodeDeepVisitor() {
					@Override
					protected void deepFirstVisit(QueryTreeNode node) {
						node.setCostRoleOn(true);
					}
				});
				root.accept(new QueryTreeNodeDeepVisitor() {
					@Override
					protected void deepFirstVisit(QueryTreeNode node) {
						mate.queryWithRoleUp(algoKey, node, false, true);
					}
				});
			}
			// Role up on the root returns how many children went up; with 3 children and a count
			// of 3, the root uses top mode unless some node orders outside SQL.
			int roleUpCount = mate.queryWithRoleUp(algoKey, root, true, false);
			this.queryRootWithTop = (this.queryRootWithTop || ((roleUpCount == root.getChildren().size())
					&& !existsCrossDBInOrderBy(root))); // 子节点全部上推且无跨库排序时，根走TOPS
		} else {
			// Without forcePush: push down from the root, try role up on every node, then push
			// down again with the same threshold.
			mate.queryWithRoleDown(algoKey, root, roleOnCostThreshold);
			root.accept(new QueryTreeNodeDeepVisitor() {
				@Override
				protected void deepFirstVisit(QueryTreeNode node) {
					mate.queryWithRoleUp(algoKey, node, true, true);
				}
			});
			mate.queryWithRoleDown(algoKey, root, roleOnCostThreshold);
		}
	}
	
	// Drops nodes whose query has a subquery from the result map and from the root's direct
	// children list, mutating the tree before joinAll runs; deeper descendants are not removed
	// from the tree.
	private void preJoin(QueryTreeNode root,final Map<QueryTreeNode, DataSet> dsMap) {
		Iterator<QueryTreeNode> iterator = dsMap.keySet().iterator();
		while (iterator.hasNext()) {
			QueryTreeNode next = iterator.next();
			if(next.getQuery().isExistsSubquery()) {
				iterator.remove();
			}
		}

		List<QueryTreeNode> children = root.getChildren();
		if(!CollectionUtils.isEmpty(children)) {
			Iterator<QueryTreeNode> childrenIterator = children.iterator();
			while (childrenIterator.hasNext()) {
				QueryTreeNode next = childrenIterator.next();
				if(next.getQuery().isExistsSubquery()) {
					childrenIterator.remove();
				}
			}
		}
	}
	
	/**
	 * 跨库聚合，聚合在数据库
	 */
	private DataSet crossDBAggreteIntoSqlAggregate(String algoKey,QueryTreeNode root){
		// Splits the aggregate functions into groups and runs one SQL aggregate per group; each
		// result goes back to its original function index, so the single output row keeps the
		// order of funcs.
		String[] funcs = this.allCtx.getFuncs();
		AggregateFuncs aggregateFuncs = new AggregateFuncs(funcs);
		Map<String, List<Integer>> listListMap = ORMUtil.groupBy(aggregateFuncs);
		Iterator<Entry<String, List<Integer>>> iterator = listListMap.entrySet().iterator();
		SingleQuery query = root.getQuery();
		// Snapshot of the root's join filters, used after each query to drop join filters that
		// were not in the original.
		List<QFilter> qFilters = new ArrayList<QFilter>(query.getAllJoinFilterMap().values());
		int fieldGroupSize = listListMap.size();
		int count = 0;
		QFilter genQueryParameterWhereQFilter = query.getGenQueryParameterWhereQFilter();
		Field[] fields = new Field[funcs.length];
		Object[] returnResult = new Object[funcs.length];
		SingleQuery newQuery;
		while (iterator.hasNext()) {
			Entry<String, List<Integer>> next = iterator.next();
			List<Integer> fieldIndex = next.getValue();
			//重构聚合原有属性
			AggregateFuncs newAggFunc = ORMUtil.rebuildFuncs(fieldIndex, funcs);
			String queryFields = ORMUtil.generateSelectFields(newAggFunc);
			// The first query uses the query's own where filter; every later one gets a copy of
			// the parameter filter, so with three groups the second and third receive copies.
			if (fieldGroupSize > 1 && count >= 1) {
				//非首次查询时，使用参数过滤条件的副本
				newQuery = query.optRebuildFields(queryFields,genQueryParameterWhereQFilter.copy());
			} else {
				newQuery = query.optRebuildFields(queryFields);
			}
			Object[] results = ORMUtil.aggregateBySql(algoKey, newQuery, newAggFunc, new QFilter[] {newQuery.getWhereFilter()});
			//移除原关联条件中不存在的关联过滤
			resetJoinFilter(newQuery.getAllJoinFilterMap(),qFilters);
			String[] aliasFields = newAggFunc.getAliasFields();
			Field field;
			Integer index;
			// results[i] belongs to the function at fieldIndex.get(i); the column type is inferred
			// from the returned value.
			for(int i = 0; i < results.length;i++){
				index = fieldIndex.get(i);
				returnResult[index] = results[i];
				field = new Field(aliasFields[i],ORMUtil.getDataTypeByValue(results[i]));
				fields[index] = field;
			}
			count++;
		}
		RowMeta rowMeta = new RowMeta(fields);
		List<Object[]> list = new ArrayList<Object[]>();
		list.add(returnResult);
		//向SELECTETOR告知不需要再进行聚合了
		this.allCtx.setCrossAggregateIntoSql(true);
		// The result is a one-row data set built in memory from the collected values.
		return Algo.create(algoKey).createDataSet(list,rowMeta);
	}
	
	/**
	 * 重构joinFiler
	 * @param newJoinFilterMap
	 * @param joinFilters
	 */
	private void resetJoinFilter(Map<String, QFilter> newJoinFilterMap,List<QFilter> joinFilters){
		// Removes from newJoinFilterMap, in place, every entry whose filter property, trimmed and
		// compared ignoring case, matches none of joinFilters; a null or empty map is left as is.
		if(newJoinFilterMap == null){
			return;
		}
		Set<Entry<String, QFilter>> entries = newJoinFilterMap.entrySet();
		
		if(entries.size() > 0){
			Iterator<Map.Entry<String, QFilter>> iterator = entries.iterator();
			while(iterator.hasNext()){
				Map.Entry<String, QFilter> next = iterator.next();
				QFilter value = next.getValue();
				String newProperty = value.getProperty().trim();
				String originProperty;
				QFilter originJoinQFilter;
				boolean exists = false;
				// Linear scan of the originals for each entry, so the cost grows with the product
				// of both sizes.
				Iterator<QFilter> iterator2 = joinFilters.iterator();
				while(iterator2.hasNext()){
					originJoinQFilter = iterator2.next();
					originProperty = originJoinQFilter.getProperty().trim();
					if(newProperty.equalsIgnoreCase(originProperty)){
						exists = true;
						break;
					}
				}
				if(!exists){
					iterator.remove();
				}
			}
		}
	}
	
	private boolean existsCrossDBInOrderBy(QueryTreeNode root){
		// Returns true only when the tenant's order-by-first setting is on, the root has
		// order-bys, and some node, the root included, no longer orders in SQL.
		boolean orderbyFirst = ORMConfig.ORDERBY_FIRST.getBoolean(RequestContext.get().getTenantId());
		if(!orderbyFirst){
			return false;
		}
		
		List<OrderByInfo> allOrderByList = root.getQuery().getAllOrderByList();
		if(null == allOrderByList || allOrderByList.size() <=0 ){
			return false;
		}
	
		final AtomicBoolean existCrossDB = new AtomicBoolean(false);

		root.accept(new QueryTreeNodeVisitor() {
			@Override
			public void visit(QueryTreeNode node) {
				boolean orderByOnSQL = node.getQuery().isOrderByOnSQL();
				if (!orderByOnSQL) {
					existCrossDB.set(true);
				}
				for (QueryTreeNode subNode : node.getChildren()) {
					subNode.accept(this);
				}
			}
		});
		
		return existCrossDB.get();
	}
	
	/**
	 * 跨库分组聚合，聚合在数据库
	 */
	private DataSet crossDBAggreteGroupBySql(String algoKey,QueryTreeNode root){
		// For each function group, runs either a group-by SQL query or, when needDistinct says so,
		// a distinct field query, then merges the result into aggregateDataSet keyed on the
		// group-by fields. The merged set is finally reordered to the original function layout. On
		// failure the open data sets are closed and the exception is rethrown.
		DataSet aggregateDataSet = null;
		DataSet dataSet = null;
		
		try {
			String[] funcs = this.allCtx.getFuncs();
			String[] groupBys = this.allCtx.getGroupBys();
			AggregateFuncs aggregateFuncs = new AggregateFuncs(funcs);
			Map<String, List<Integer>> listListMap = ORMUtil.groupBy(aggregateFuncs);
			Iterator<Entry<String, List<Integer>>> iterator = listListMap.entrySet().iterator();
			SingleQuery query = root.getQuery();

			// Join filters are copied only when the map exists, so a root without joins yields an
			// empty list.
			List<QFilter> qFilters = new ArrayList<QFilter>(8);
			if(query.getAllJoinFilterMap() != null){
				qFilters.addAll(query.getAllJoinFilterMap().values());
			}
			String queryOrGroupByFields = "";
			QFilter genQueryParameterWhereQFilter = query.getGenQueryParameterWhereQFilter();
			while (iterator.hasNext()) {
				Entry<String, List<Integer>> next = iterator.next();
				String id = next.getKey();
				List<Integer> fieldIndex = next.getValue();
				Map<String, QFilter> allWhereFilterMap = query.getAllWhereFilterMap();
				QFilter[] filters = null;
				// Where filters are passed to needDistinct only when some exist; otherwise it gets
				// null.
				if(allWhereFilterMap != null && allWhereFilterMap.size() > 0){
					Collection<QFilter> values = allWhereFilterMap.values();
					filters = values.toArray(new QFilter[values.size()]);	
				}
				AggregateFuncs newAggregateFuncs = ORMUtil.rebuildAggFun(fieldIndex, funcs,
						aggregateFuncs.getCustomerAlias(), aggregateFuncs.getAliasFields());
				queryOrGroupByFields = ORMUtil.generateSelectFields(newAggregateFuncs, groupBys);
				boolean needDistinct = ORMUtil.needDistinct(query, queryOrGroupByFields, filters, query.getFullObjName(), id, groupBys);
				SingleQuery newQuery;
				if(needDistinct){
					newQuery = query.optRebuildFields(queryOrGroupByFields,genQueryParameterWhereQFilter.copy());
				}else{
					String generateAggFields = ORMUtil.generateAggFields(newAggregateFuncs,groupBys) ;
					newQuery = query.optRebuildFieldsAndGroupBy(generateAggFields,genQueryParameterWhereQFilter.copy(),groupBys);
				}
				dataSet = ORMUtil.aggregateGroupbyBySql(algoKey, newQuery, newAggregateFuncs,groupBys,needDistinct);
				// On the first group aggregateDataSet is still null, and rebuildDataSet starts the
				// merged set from dataSet.
				aggregateDataSet = ORMUtil.rebuildDataSet(aggregateDataSet, dataSet, groupBys);
				// 移除原关联条件中不存在的关联过滤
				resetJoinFilter(newQuery.getAllJoinFilterMap(), qFilters);
			}
			DataSet select = aggregateDataSet.select(ORMUtil.rebuildAggregateFieldOrder(aggregateFuncs, groupBys));
			//向SELECTETOR告知不需要再进行聚合了
			this.allCtx.setCrossAggregateIntoSql(true);
			return select;
		} catch (Exception e) {
			if(dataSet != null){
				dataSet.close();
			}
			if(aggregateDataSet != null){
				aggregateDataSet.close();
			}
			throw e;
		}
	
	}
}
