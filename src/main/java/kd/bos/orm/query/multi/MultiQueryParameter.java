/*
 * Gathers the inputs of one multi-entity ORM query and prepares its filters. The constructor
 * stores the inputs, resolves the database route from the hint and entity type, and checks the
 * select fields against runtime switches. It then splits the given filters into join filters and
 * where filters. Filters are deep-copied first, so the caller's QFilter objects are left
 * untouched. Property paths are made relative to the root entity, join conditions are moved out
 * into joinFilters and masked in place, and what remains is recombined into whereFilters.
 */
package kd.bos.orm.query.multi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.govern.eventdata.EventType;
import kd.bos.govern.eventdata.reporter.EventDataReporter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORMHint;
import kd.bos.orm.impl.ORMOptimization;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.ORMException;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ConfigurationUtil;

class MultiQueryParameter {
	
	private static final Log log = LogFactory.getLog("ORM");
	
	/**
	 * These switches are updated at runtime by the configuration observers below; each starts
	 * false, so no select-field checks run until configuration enables them.
	 */
	private static boolean checkEmpty = false;

    private static boolean checkStar = false;
    
    private static boolean throwCheck = false;
	
	static {
        ConfigurationUtil.observeBoolean("orm.selectfields.checkEmpty", checkEmpty,
            v -> checkEmpty = v);
        ConfigurationUtil.observeBoolean("orm.selectfields.checkStar", checkStar,
            v -> checkStar = v);
        ConfigurationUtil.observeBoolean("orm.selectfields.throwCheck", throwCheck,
            v -> throwCheck = v);
    }
	
	DBRoute dbRoute;
	
	IDataEntityType entityType;
	
	String selectFields;
	
	boolean shouldSelectPK;
	
	QFilter[] joinFilters;
	
	QFilter[] whereFilters;
	
	String groupBys;
	
	QFilter[] havings;
	
	String orderBys;
	
	int top;
	
	int start;
	
	int limit;
	
	Map<String, IDataEntityType> entityTypeCache;
	
	ORMHint ormHint;
	
	ORMOptimization optimization;
	
	Distinctable distinctable;
	
	private static final EventType eventType = new SelectFieldsCheckEventType();
	
	MultiQueryParameter(DBRoute dbRoute, IDataEntityType entityType, String selectFields, boolean shouldSelectPK, 
			QFilter[] filters, String groupBys, QFilter[] havings, String orderBys, int top, int start, int limit, 
			Map<String, IDataEntityType> entityTypeCache, ORMHint ormHint, ORMOptimization optimization, 
			Distinctable distinctable) {
		this.dbRoute = ORMUtil.getRoute(ormHint, entityType);
		this.entityType = entityType;
		this.selectFields = selectFields;
		this.shouldSelectPK = shouldSelectPK;
		this.groupBys = groupBys;
		this.havings = havings;
		this.orderBys = orderBys;
		this.top = top;
		this.start = start;
		this.limit = limit;
		this.entityTypeCache = entityTypeCache;
		this.ormHint = ormHint;
		this.optimization = optimization;
		this.distinctable = distinctable;
		// The check runs before the filters are split, so a rejected query fails without copying
		// any filter.
		checkSelectFields();
		detachFilters(filters);
	}
	
	private void checkSelectFields() {
		// The empty check takes priority: when it is on, the star check is skipped even if
		// enabled. An empty list is reported as a governance event and always throws, while a *
		// only logs a warning unless throwCheck is set.
		if (MultiQueryParameter.checkEmpty) {
			if (selectFields == null || selectFields.trim().length() == 0) {
				String msg = "ORM select fields can't be empty: SELECT FROM " + entityType.getName() + "...";
				EventDataReporter.report(eventType, msg);
				throw new ORMException(ORMException.selectFieldsEmtpy, msg);
			}
		} else if (MultiQueryParameter.checkStar) {
			if (selectFields != null && selectFields.indexOf('*') != -1) {
				checkSelectFieldsReport("ORM select fields can't contains *: SELECT " + selectFields + " FROM " + entityType.getName() + "...");
			}
		}
	}
	
	private void checkSelectFieldsReport(String msg) {
		if (MultiQueryParameter.throwCheck) {
			throw new IllegalArgumentException(msg);
		} else {
			log.warn(msg);
		}
	}
	
	private void detachFilters(QFilter[] filters) {
		// When filters is null or empty, joinFilters and whereFilters stay null, which toString
		// allows for.
		if (filters != null && filters.length > 0) {
			List<QFilter> joinRecombies = new ArrayList<QFilter>();
			List<QFilter> whereRecombies = new ArrayList<QFilter>();
			
			//深度拷贝原filters
			int i = 0;
			QFilter[] newFilters = new QFilter[filters.length];
			for (QFilter filter : filters) {
				if (filter != null) {
					// Null entries are skipped but the index still advances, so each copy stays at
					// the same position as its source.
					newFilters[i] = filter.__copy(true);
				}
				i++;
			}
			
			//去掉字符串前面的前缀，分离关联过滤
			String rootName = entityType.getName();
			for (QFilter filter : newFilters) {
				if (filter != null) {
					String filterProperty = filter.getProperty();
					// Example: with root entity bill, the property bill.org.name becomes org.name;
					// paths starting with other names are left unchanged.
					if (filterProperty.startsWith(rootName + ".")) {
						filter.__setProperty(filterProperty.substring((rootName + ".").length()));
					}
					if (filter.isJoinFilter()) {
						// A join condition is copied out without its nests and then masked in the
						// copied tree, so it does not reappear when the where part is recombined
						// below.
						joinRecombies.add(filter.__copy(false));
						filter.maskCurrent();
					}
					// Nested filters get the same prefix stripping and join extraction as the
					// top-level filter.
					for (QFilter.QFilterNest nest : filter.getNests(true)) {
						if (nest == null) {
							continue;
						}
						String nestProperty = nest.getFilter().getProperty();
						if (nestProperty.startsWith(rootName + ".")) {
							nest.getFilter().__setProperty(nestProperty.substring((rootName + ".").length()));
						}
						if (nest.getFilter().isJoinFilter()) {
							joinRecombies.add(nest.getFilter().__copy(false));
							nest.getFilter().maskCurrent();
						}
					}
				}
			}
			
			//分离其它过滤
			for (QFilter filter : newFilters) {
				if (filter != null) {
					// recombine rebuilds each copied tree into where filters; any join filter
					// still appearing aborts the query with a RuntimeException showing that piece
					// and the serialized tree.
					for (QFilter recombine : filter.recombine()) {
						whereRecombies.add(recombine);
						if (recombine.isJoinFilter()) {
							throw new RuntimeException("Where has join filter:" + recombine + "\n" + filter.toSerializedString());
						}
					}
				}
			}
			
			joinFilters = joinRecombies.toArray(new QFilter[joinRecombies.size()]);
			whereFilters = whereRecombies.toArray(new QFilter[whereRecombies.size()]);
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(512);
		// Summarizes the route, the selection and the split filters for logs; groupBys, orderBys
		// and the paging values are left out.
		sb.append(entityType.getName() + "@" + dbRoute + ": ");
		sb.append("SELECT " + selectFields + ", ");
		sb.append("APPEND-PK " + shouldSelectPK);
		if (joinFilters != null) {
			sb.append(", JOIN-FILTERS " + Arrays.asList(joinFilters));
		}
		if (whereFilters != null) {
			sb.append(", WHERE-FILTERS " + Arrays.asList(whereFilters));
		}
		if (havings != null) {
			sb.append(", HAVINGS " + Arrays.asList(havings));
		}
		return sb.toString();
	}
	
	/**
	 * Event type under which checkSelectFields reports an empty select-field list; its description
	 * is localized through the bos-ormengine bundle.
	 */
	private static class SelectFieldsCheckEventType
    implements EventType {
		@Override
		public String getParentName() {
			return "";
		}

		@Override
		public String getName() {
			return "SelectFieldsCheckEvent";
		}

		@Override
		public String getDesc() {
			return BosRes.get("bos-ormengine", "MultiQueryParameter_0", "ORM查询字段校验", (Object[])null);
		}

		@Override
		public List<EventType> getSubTypes() {
			return null;
		}
		
	}
}
