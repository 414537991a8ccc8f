package kd.bos.orm;

import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.ORMCostStat;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.impl.ORMOptimization;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlTreeNode;
import kd.bos.orm.query.join.JoinQueryBuilder;
import kd.bos.orm.query.multi.MultiQuery;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkInternal;

/**
 * ORM (Object Relation Model) <b>对象关系模型</b>是用面向对象的方式来处理数据<br>
 * 当前类提供数据基本的CRUD
 */
@ScriptDeprecated
public interface ORM {
	/**
	 * 创建ORM实例
	 * 
	 * @return {@link ORM}
	 */
	static ORM create() {
		// Each call returns a new ORMImpl. This factory keeps no instance, so nothing set on one
		// returned object, for example through hint(), is carried over by this method to the next
		// one.
		return new ORMImpl();
	}

	/**
	 * 手动清理实体缓存
	 */
	static void clearEntityTypeCache() {
		// Static: it calls ORMImpl directly, so the entity type cache can be cleared without
		// creating an ORM object first.
		ORMImpl.clearEntityTypeCache();
	}

	/**
	 * Internal diagnostic. It dumps whatever statistics ORMCostStat.get() holds at the time of the
	 * call; no ORM object or argument chooses which statistics are dumped.
	 */
	@SdkInternal
	static void dumpCost() {
		ORMCostStat.get().dumpStat();
	}

	/**
	 * 设置对象及其子对象的脏位
	 * 
	 * @param obj 动态对象
	 * @param dirty 是否脏位
	 */
	@SdkInternal
	static void setDirty(DynamicObject obj, boolean dirty) {
		// Unlike the instance method clearDirty, this is static and takes the flag value, so it
		// can mark objects dirty as well as clear them. The value is passed to ORMUtil unchanged.
		ORMUtil.setDirty(obj, dirty);
	}

	/**
	 * 设置对象及其子对象的脏位
	 * 
	 * @param cc {@link DynamicObjectCollection}
	 * @param dirty 是否脏位
	 */
	@SdkInternal
	static void setDirty(DynamicObjectCollection cc, boolean dirty) {
		// Collection overload of the method above; the same flag value is passed to ORMUtil for
		// the whole collection.
		ORMUtil.setDirty(cc, dirty);
	}

	/**
	 * 获取ORMHint
	 * 
	 * @return ORM 操作提示
	 */
	ORMHint hint();

	/**
	 * 获取ORM 优化选项. 此类仅供内部优化扩展，不要直接使用
	 * 
	 * @return ORM 优化选项
	 */
	@SdkInternal
	ORMOptimization optimization();

	/**
	 * 保存 对象，如果是新对象，执行插入，如果是已存在的对象，执行更新. 如果保存成功，数据对象的Id值会被赋值.
	 * 
	 * @param dataObject 数据对象
	 * @return 新生成的数据主键
	 * 
	 * @deprecated 请使用 {@link #insert(DynamicObject)}、
	 *             {@link #insert(List)}、{@link #insert(DynamicObject[])}、
	 *             {@link #update(DynamicObject)}、{@link #update(List)}、{@link #update(DynamicObject[])}
	 */
	@Deprecated
	@SdkInternal
	Object save(DynamicObject dataObject);

	/**
	 * 批量保存. 新对象会执行插入，已存在的对象会执行更新
	 * 
	 * @param dataObjects 数据对象
	 * @return 新生成的数据主键
	 * @deprecated 请使用 {@link #insert(DynamicObject)}、
	 *             {@link #insert(List)}、{@link #insert(DynamicObject[])}、
	 *             {@link #update(DynamicObject)}、{@link #update(List)}、{@link #update(DynamicObject[])}
	 */
	@Deprecated
	@SdkInternal
	List<Object> save(DynamicObject[] dataObjects);

	/**
	 * 批量保存. 新对象会执行插入，已存在的对象会执行更新
	 * 
	 * @param dataObjects 数据对象
	 * @return 新生成的数据主键
	 * @deprecated 请使用 {@link #insert(DynamicObject)}、
	 *             {@link #insert(List)}、{@link #insert(DynamicObject[])}、
	 *             {@link #update(DynamicObject)}、{@link #update(List)}、{@link #update(DynamicObject[])}
	 */
	@Deprecated
	@SdkInternal
	List<Object> save(List<DynamicObject> dataObjects);

	/**
	 * 插入对象到数据库中。执行此操作用户务必保证对象应该是新插入的对象
	 * 
	 * @param dataObject 数据对象
	 * @return 新生成的数据主键值
	 */
	@Deprecated
	@SdkInternal
	Object insert(DynamicObject dataObject);

	/**
	 * 批量插入.
	 * 
	 * @param dataObjects 数据对象
	 * @return 整批对象的主键值
	 */
	@Deprecated
	@SdkInternal
	List<Object> insert(DynamicObject[] dataObjects);

	/**
	 * 批量插入.
	 * 
	 * @param dataObjects 数据对象
	 * @return 整批对象的主键值
	 */
	@Deprecated
	@SdkInternal
	List<Object> insert(List<DynamicObject> dataObjects);

	/**
	 * 更新数据对象. 执行此操作用户务必保证对象应该是更新的对象
	 * 
	 * @param dataObject 数据对象
	 * @return 是否更新成功
	 */
	@Deprecated
	@SdkInternal
	boolean update(DynamicObject dataObject);

	/**
	 * 批量更新数据对象
	 * 
	 * @param dataObjects 数据对象
	 * @return 更新（修改）的数据个数（更新的行数<b>不是</b>被影响的行数）
	 */
	@Deprecated
	@SdkInternal
	int update(DynamicObject[] dataObjects);

	/**
	 * 批量更新数据对象
	 * 
	 * @param dataObjects 数据对象
	 * @return 更新（修改）的数据个数（更新的行数<b>不是</b>被影响的行数）
	 */
	@Deprecated
	@SdkInternal
	int update(List<DynamicObject> dataObjects);

	/**
	 * 删除数据对象
	 * 
	 * @param dataObject 数据对象
	 * @return 是否删除成功
	 */
	@Deprecated
	@SdkInternal
	boolean delete(DynamicObject dataObject);

	/**
	 * 批量删除数据对象
	 * 
	 * @param dataObjects 数据对象
	 * @return 删除成功的数据个数（删除的行数<b>不是</b>被影响的行数）
	 */
	@Deprecated
	@SdkInternal
	int delete(DynamicObject[] dataObjects);

	/**
	 * 批量删除数据对象
	 * 
	 * @param dataObjects 数据对象
	 * @return 删除成功的数据个数（删除的行数<b>不是</b>被影响的行数）
	 */
	@Deprecated
	@SdkInternal
	int delete(List<DynamicObject> dataObjects);

	/**
	 * 删除数据对象
	 * 
	 * @param entityName 实体类型
	 * @param id 主键ID
	 * @return 是否删除成功
	 */
	@Deprecated
	@SdkInternal
	boolean delete(String entityName, Object id);

	/**
	 * 批量删除数据对象
	 * 
	 * @param entityName 实体类型
	 * @param ids 主键ID
	 * @return 删除成功的数据个数（删除的行数<b>不是</b>被影响的行数）
	 */
	@Deprecated
	@SdkInternal
	int delete(String entityName, Object[] ids);

	/**
	 * 批量删除数据对象
	 * 
	 * @param entityName 实体类型
	 * @param ids 主键ID
	 * @return 删除成功的数据个数（删除的行数<b>不是</b>被影响的行数）
	 */
	@Deprecated
	@SdkInternal
	int delete(String entityName, List<Object> ids);

	/**
	 * 按过滤条件批量删除数据对象
	 * 
	 * @param entityName 实体类型
	 * @param filters 过滤条件
	 * @return 删除成功的数据个数（删除的行数<b>不是</b>被影响的行数）
	 */
	@Deprecated
	@SdkInternal
	int delete(String entityName, QFilter[] filters);

	/**
	 * 判断对象是否存在
	 * 
	 * @param entityName 实体类型
	 * @param id 主键ID
	 * @return 对象是否存在
	 */
	boolean exists(String entityName, Object id);

	/**
	 * 判断对象是否存在
	 * 
	 * @param entityName 实体类型
	 * @param filters 过滤条件
	 * @return 对象是否存在
	 */
	boolean exists(String entityName, QFilter[] filters);

	/**
	 * 根据主键查询数据对象
	 * 
	 * @param entityName 实体类型
	 * @param id 主键ID
	 * @return 数据对象
	 * @deprecated 请使用 {@link #queryDataSet(String, String, Object[])}
	 */
	@Deprecated
	@SdkInternal
	DynamicObject getById(String entityName, Object id);

	/**
	 * 根据主键查询数据对象
	 * 
	 * @param entityName 实体类型
	 * @param ids 主键ID
	 * @return 对象集合
	 * @deprecated 请使用 {@link #queryDataSet(String, String, Object[])}
	 */
	@Deprecated
	@SdkInternal
	DynamicObjectCollection getByIds(String entityName, List<Object> ids);

	/**
	 * 根据过滤条件查询数据对象
	 * 
	 * @param entityName 实体类型
	 * @param filters 过滤条件
	 * @return 对象集合
	 * @deprecated 请使用 {@link #queryDataSet(String, String, String, QFilter[])}
	 */
	@Deprecated
	@SdkInternal
	DynamicObjectCollection getByFilter(String entityName, QFilter[] filters);

	/**
	 * 根据过滤条件查询数据对象
	 * 
	 * @param entityName 实体类型
	 * @param filters 过滤条件
	 * @param orderBy 排序条件
	 * @return 对象集合
	 * @deprecated 请使用 {@link #queryDataSet(String, String, String, QFilter[], String)}
	 */
	@Deprecated
	@SdkInternal
	DynamicObjectCollection getByFilter(String entityName, QFilter[] filters, String orderBy);

	/**
	 * 根据过滤条件查询数据对象
	 * 
	 * @param entityName 实体类型
	 * @param filters 过滤条件
	 * @param orderBy 排序条件
	 * @param top 取前几名
	 * @return 对象集合
	 * @deprecated 请使用 {@link #queryDataSet(String, String, String, QFilter[], String, int)}
	 */
	@Deprecated
	@SdkInternal
	DynamicObjectCollection getByFilter(String entityName, QFilter[] filters, String orderBy, int top);

	/**
	 * 按照实体编号和主键ID查询一个数据对象
	 * 
	 * @param entityName 实体编号，必须是全路径名称
	 * @param ids 主键编号
	 * @return 查询到的单个对象，否则返回null
	 */
	DynamicObject queryOne(String entityName, Object[] ids);

	/**
	 * 按照实体编号和过滤条件查询一个数据对象，按照默认排序.
	 * 
	 * @param entityName 实体编号，必须是全路径名称
	 * @param filters 过滤条件
	 * @return 查询到的单个对象，否则返回null
	 */
	DynamicObject queryOne(String entityName, QFilter[] filters);

	/**
	 * 按照实体编号和过滤条件查询一个数据对象，按照默认排序.
	 * 
	 * @param entityName 实体编号，必须是全路径名称
	 * @param selectProperties 查询参数
	 * @param filters 过滤条件
	 * @return 查询到的单个对象，否则返回null
	 */
	DynamicObject queryOne(String entityName, String selectProperties, QFilter[] filters);

	/**
	 * 按主键查询数据对象<br>
	 * 使用默认的排序规则，<b>尽量避免返回大量数据</b>
	 * 
	 * @param entityName 实体编号，必须是全路径名称
	 * @param ids 查询参数
	 * @return 返回的对象集合，如果没有数据，返回空集合
	 */
	DynamicObjectCollection query(String entityName, Object[] ids);

	/**
	 * 查询数据对象<br>
	 * 使用默认的排序规则，尽量避免返回大量数据，否则可能会产生OOM
	 * 
	 * @param entityName 实体编号，必须是全路径名称
	 * @param filters 过滤条件
	 * @return 返回的对象集合，如果没有数据，返回空集合
	 */
	DynamicObjectCollection query(String entityName, QFilter[] filters);

	/**
	 * 查询数据对象<br>
	 * 使用默认的排序规则，尽量避免返回大量数据，否则可能会产生OOM
	 * 
	 * @param entityName 实体编号，必须是全路径名称
	 * @param selectProperties 查询参数
	 * @param filters 过滤条件
	 * @return 返回的对象集合，如果没有数据，返回空集合
	 */
	DynamicObjectCollection query(String entityName, String selectProperties, QFilter[] filters);

	/**
	 * 查询数据对象. 查询大量数据时可能引发OOM
	 * 
	 * @param entityName 实体编号，必须是全路径名称
	 * @param selectProperties 查询参数
	 * @param filters 过滤条件
	 * @param orderBy 排序条件
	 * @return 返回的对象集合，如果没有数据，返回空集合
	 */
	DynamicObjectCollection query(String entityName, String selectProperties, QFilter[] filters, String orderBy);

	/**
	 * 查询数据对象. 查询大量数据时可能引发OOM
	 * 
	 * @param entityName 实体编号，必须是全路径名称
	 * @param selectProperties 查询参数
	 * @param filters 过滤条件
	 * @param orderBy 排序条件
	 * @param top 取前几条数据
	 * @return 返回的对象集合，如果没有数据，返回空集合
	 */
	DynamicObjectCollection query(String entityName, String selectProperties, QFilter[] filters, String orderBy,
			int top);

	/**
	 * 按照字段、实体编号、过滤条件、查询名称，查询<b>平面</b>的数据集合
	 * 
	 * @param algoKey 算法名称
	 * @param entityName 实体编号
	 * @param selectProperties 字段名称，多个以,分隔
	 * @param filters 过滤条件
	 * @return 返回的数据集合，<b>DataSet必须显式调用
	 *         close方法释放资源</b>，否则会造成资源泄露
	 */
	DataSet queryDataSet(String algoKey, String entityName, String selectProperties, QFilter[] filters);

	/**
	 * 按照字段、实体编号、过滤条件、查询名称，查询<b>平面</b>的数据集合
	 * 
	 * @param algoKey 算法名称
	 * @param entityName 实体编号
	 * @param selectProperties 字段名称，多个以,分隔
	 * @param filters 过滤条件
	 * @param orderBy 排序规则
	 * @return 返回的数据集合，<b>DataSet必须显式调用
	 *         close方法释放资源</b>，否则会造成资源泄露
	 */
	DataSet queryDataSet(String algoKey, String entityName, String selectProperties, QFilter[] filters, String orderBy);

	/**
	 * 按照字段、实体编号、过滤条件、查询名称，查询<b>平面</b>的数据集合
	 * 
	 * @param algoKey 算法名称
	 * @param entityName 实体编号
	 * @param selectProperties 字段名称，多个以,分隔
	 * @param filters 过滤条件
	 * @param orderBy 排序规则
	 * @param top 取前几条数据
	 * @return 返回的数据集合，<b>DataSet必须显式调用
	 *         close方法释放资源</b>，否则会造成资源泄露
	 */
	DataSet queryDataSet(String algoKey, String entityName, String selectProperties, QFilter[] filters, String orderBy,
			int top);

	/**
	 * 按照字段、实体编号、过滤条件、查询名称，查询<b>平面</b>的数据集合，并按 {@link Distinctable} 去重
	 * 
	 * @param algoKey 算法名称
	 * @param entityName 实体编号
	 * @param selectProperties 字段名称，多个以,分隔
	 * @param filters 过滤条件
	 * @param orderBy 排序规则
	 * @param top 取前几条数据
	 * @param distinctable 去重规则
	 * @return 返回的数据集合，<b>DataSet必须显式调用
	 *         close方法释放资源</b>，否则会造成资源泄露
	 */
	DataSet queryDataSet(String algoKey, String entityName, String selectProperties, QFilter[] filters, String orderBy,
			int top, Distinctable distinctable);

	/**
	 * <b>分页查询</b>数据集合
	 * 
	 * 分页查询，需要确保排序所用的字段上的值保持唯一，否则得到的数据是不确定的
	 * 
	 * @param algoKey 算法名称
	 * @param entityName 实体编码
	 * @param selectProperties 属性编码列表
	 * @param filters 过滤条件
	 * @param orderBy 排序规则
	 * @param startIndex 起始索引号
	 * @param pageSize 页面大小
	 * @param distinctable 去重规则
	 * @return 返回的数据集合，<b>DataSet必须显式调用
	 *         close方法释放资源</b>，否则会造成资源泄露
	 */
	@Deprecated
	@SdkInternal
	DataSet pageQueryDataSet(String algoKey, String entityName, String selectProperties, QFilter[] filters,
			String orderBy, int startIndex, int pageSize, Distinctable distinctable);

	/**
	 * 单独执行给定的查询
	 * 
	 * @param supplier 查询
	 * @return 数据集
	 */
	DataSet queryDataSetAlone(Callable<DataSet> supplier);

	/**
	 * 按照给定的实体编号和数据主键，查询<b>平面</b>的数据集合
	 * 
	 * @param algoKey 算法名称
	 * @param entityName 实体编号
	 * @param ids 主键值
	 * @return 返回的数据集合，<b>DataSet必须显式调用
	 *         close方法释放资源</b>，否则会造成资源泄露
	 */
	DataSet queryDataSet(String algoKey, String entityName, Object[] ids);

	/**
	 * JOIN查询
	 * 
	 * @param algoKey 算法名称
	 * @param jqp JOIN 查询信息
	 * @return 返回的数据集合，<b>DataSet必须显式调用
	 *         close方法释放资源</b>，否则会造成资源泄露
	 */
	@SdkInternal
	default DataSet queryJoinDataSet(String algoKey, JoinQueryParameter jqp) {
		// Default body: a new JoinQueryBuilder is built from algoKey and jqp only, so neither
		// hint() nor optimization() of this object reaches the join query unless an implementation
		// overrides this method.
		return new JoinQueryBuilder(algoKey, jqp).query();
	}

	/**
	 * Builds its own JoinQueryBuilder, separate from the one in queryJoinDataSet. A count followed
	 * by a query therefore runs as two independent queries, and rows changed in between can make
	 * the count differ from the rows read.
	 */
	@SdkInternal
	default int queryJoinCount(String algoKey, JoinQueryParameter jqp) {
		return new JoinQueryBuilder(algoKey, jqp).count();
	}

	/**
	 * 按照过滤条件和字段名称做聚合计算
	 * 
	 * @param entityName 实体编号
	 * @param aggrateField 聚合字段名称
	 * @param aggrateFunctions 聚合函数
	 * @param filters 过滤条件
	 * @return 返回结果的按照 {@code aggrateFunctions}的顺序排列
	 */
	Object[] aggregate(String entityName, String aggrateField, String[] aggrateFunctions, QFilter[] filters);

	/**
	 * 汇总查询
	 * 
	 * @param entityName 实体名称
	 * @param aggrateField 聚合字段名称
	 * @param aggrateFunctions 聚合函数
	 * @param filters 过滤条件
	 * @param groupBy 分组字段
	 * @return 汇总数据集
	 */
	DataSet aggregate(String entityName, String aggrateField, String[] aggrateFunctions, QFilter[] filters,
			String[] groupBy);

	/**
	 * 分页查询数据集合
	 * 
	 * @param algoKey 算法名称
	 * @param entityName 实体名称
	 * @param selectProperties 可选字段列表 以 ',' 分隔，不可为空
	 * @param filters 过滤条件
	 * @param orderBy 排序
	 * @param startIndex 起始索引，不可为负数
	 * @param pageSize 页面大小，不可为负数
	 * @return 查询结果
	 */
	DataSet queryDataSet(String algoKey, String entityName, String selectProperties, QFilter[] filters, String orderBy,
			int startIndex, int pageSize);

	/**
	 * 同上，并且支持排重
	 * 
	 * @param algoKey 算法名称
	 * @param entityName 实体名称
	 * @param selectProperties 可选字段列表 以 ',' 分隔，不可为空
	 * @param filters 过滤条件
	 * @param orderBy 排序
	 * @param startIndex 起始索引，不可为负数
	 * @param pageSize 页面大小，不可为负数
	 * @param distinctable 是否排重
	 * @return 查询结果
	 */
	DataSet queryDataSet(String algoKey, String entityName, String selectProperties, QFilter[] filters, String orderBy,
			int startIndex, int pageSize, Distinctable distinctable);

	/**
	 * 查询符合条件的数据条数
	 * 
	 * @param algoKey 算法名称
	 * @param entityName 实体名称
	 * @param filters 过滤条件
	 * @return 当前过滤条件符合的条数
	 */
	@SdkInternal
	int count(String algoKey, String entityName, QFilter[] filters);

	/**
	 * 查询符合筛选条件的行记录个数
	 * 
	 * @param algoKey 算法名称
	 * @param entityName 实体名称
	 * @param selectProperties 可选字段列表 以 ',' 分隔，不可为空
	 * @param filters 过滤条件
	 * @return 当前过滤条件符合的条数
	 */
	@SdkInternal
	int count(String algoKey, String entityName, String selectProperties, QFilter[] filters);

	/**
	 * 查询符合条件的数据条数，按 {@link Distinctable} 去重
	 * 
	 * @param algoKey 算法名称
	 * @param entityName 实体名称
	 * @param selectProperties 可选字段列表 以 ',' 分隔，不可为空
	 * @param filters 过滤条件
	 * @param distinctable 去重规则
	 * @return 当前过滤条件符合的条数
	 */
	int count(String algoKey, String entityName, String selectProperties, QFilter[] filters, Distinctable distinctable);

	/**
	 * 查询符合筛选条件的行记录个数
	 * 
	 * @param algoKey 算法名称
	 * @param entityName 实体名称
	 * @param selectProperties 可选字段列表 以 ',' 分隔，不可为空
	 * @param filters 过滤条件
	 * @param distinctable 去重规则
	 * @param top 取前几条数据
	 * @return 当前过滤条件符合的条数
	 */
	@SdkInternal
	int count(String algoKey, String entityName, String selectProperties, QFilter[] filters, Distinctable distinctable,
			int top);

	/**
	 * 创建行的元数据
	 * 
	 * @param algoKey 算法名称
	 * @param selectProperties 可选字段列表 以 ',' 分隔，不可为空
	 * @return 行数据元数据
	 */
	@SdkInternal
	RowMeta createRowMeta(String algoKey, String selectProperties);

	/**
	 * 获取数据库的查询语句
	 * 
	 * @param entityName 实体编号
	 * @param queryId 查询依据的对象
	 * @return 查询的Sql数据
	 */
	@SdkInternal
	SqlTreeNode getQuerySql(String entityName, Object[] queryId);

	/**
	 * 获取数据库的查询语句
	 * 
	 * @param entityName 实体编号
	 * @param selectProperties 可选字段列表 以 ',' 分隔，不可为空
	 * @param filters 过滤条件
	 * @param orderBy 排序条件
	 * @param startIndex 初始位置
	 * @param pageSize 页面大小
	 * @return 查询的Sql数据
	 */
	@SdkInternal
	SqlTreeNode getQuerySql(String entityName, String selectProperties, QFilter[] filters, String orderBy,
			int startIndex, int pageSize);

	/**
	 * 获取数据库的查询语句
	 * 
	 * @param entityName 实体编号
	 * @param selectProperties 可选字段列表 以 ',' 分隔，不可为空
	 * @param filters 过滤条件
	 * @param orderBy 排序条件
	 * @param startIndex 初始位置
	 * @param pageSize 页面大小
	 * @param distinctable 去重规则
	 * @return 查询的Sql数据
	 */
	@SdkInternal
	SqlTreeNode getQuerySql(String entityName, String selectProperties, QFilter[] filters, String orderBy,
			int startIndex, int pageSize, Distinctable distinctable);

	/**
	 * 判断当前查询能不能在同一个数据库
	 * 
	 * @param algoKey 算法名称
	 * @param entityName 实体编号
	 * @param filters 过滤条件
	 * @return 可以返回true，不可以返回false
	 */
	@SdkInternal
	boolean isQueryInSameDB(String algoKey, String entityName, QFilter[] filters);

	/**
	 * 根据实体类型名称获取实体类型
	 * 
	 * @param entityName 实体名称
	 * @return {@link IDataEntityType}
	 */
	IDataEntityType getDataEntityType(String entityName);

	/**
	 * 设置实体类型，此API为内部API，请不要在业务代码中使用
	 * 
	 * @param entityName 实体类型
	 * @param entityType {@link IDataEntityType}
	 */
	void setDataEntityType(String entityName, IDataEntityType entityType);

	/**
	 * 根据实体类型名称创建动态对象
	 * 
	 * @param entityName 实体类型名称
	 * @return 动态对象
	 */
	DynamicObject newDynamicObject(String entityName);

	/**
	 * 根据动态类型创建对象
	 * 
	 * @param type 动态对象类型
	 * @return 动态对象
	 */
	DynamicObject newDynamicObject(DynamicObjectType type);

	/**
	 * 根据实体类型名称创建带id的动态对象
	 * 
	 * @param entityName 实体名称
	 * @param id 主键值
	 * @return 动态对象
	 */
	DynamicObject newDynamicObject(String entityName, Object id);

	/**
	 * 清除对象的脏位
	 * 
	 * @param dynamicObject 动态对象
	 */
	void clearDirty(DynamicObject dynamicObject);

	/**
	 * 清除集合中对象的脏位
	 * 
	 * @param dynamicObjectCollection 动态对象集合
	 */
	void clearDirty(DynamicObjectCollection dynamicObjectCollection);

	/**
	 * 把 {@link DataSet} 转换为可读的 {@link DynamicObjectCollection}
	 * 
	 * @param dataSet 数据集
	 */
	DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet);

	/**
	 * 把 {@link DataSet} 转换为可读的 {@link DynamicObjectCollection}
	 * 
	 * @param dataSet 数据集
	 * @param startIndex 起始索引
	 * @param pageSize 页面记录的数目
	 */
	DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet, int startIndex, int pageSize);

	/**
	 * 把 {@link CachedDataSet} 转换为可读的 {@link DynamicObjectCollection}
	 * 
	 * @param cachedDataSet 内存缓存的数据集
	 * @param startIndex 起始索引
	 * @param pageSize 页面记录的数目
	 */
	DynamicObjectCollection toPlainDynamicObjectCollection(CachedDataSet cachedDataSet, int startIndex, int pageSize);

	/**
	 * 把 {@link Row} 转换为可读的 {@link DynamicObjectCollection}
	 * 
	 * @param rows 行数据
	 * @param rowMeta 行的元数据
	 * @param startIndex 开始索引
	 * @param pageSize 页面大小
	 */
	DynamicObjectCollection toPlainDynamicObjectCollection(List<Row> rows, RowMeta rowMeta, int startIndex,
			int pageSize);

	/**
	 * 给动态对象设置主键.
	 * 
	 * @param dataObject object
	 * @return created id value
	 */
	Object setPrimaryKey(DynamicObject dataObject);

	/**
	 * 生成一个长整型的主键
	 * 
	 * @param entityName 实体名称
	 * @return 生成的长整型
	 */
	long genLongId(String entityName);

	/**
	 * 生成一个长整型的主键
	 * 
	 * @param entityType 实体类型
	 * @return 主键值
	 * 
	 * @see #genLongId(String)
	 */
	long genLongId(IDataEntityType entityType);

	/**
	 * 批量生成长整型的主键
	 * 
	 * @param entityName 实体名称
	 * @param count 请求的数量
	 * @return 主键值
	 * 
	 * @see #genLongId(String)
	 */
	long[] genLongIds(String entityName, int count);

	/**
	 * 批量生成长整型的主键
	 * 
	 * @param entityType 实体类型
	 * @param count 请求的数量
	 * @return 主键值
	 * 
	 * @see #genLongId(String)
	 */
	long[] genLongIds(IDataEntityType entityType, int count);

	/**
	 * 获取字符串主键
	 * 
	 * @param entityName 实体名称
	 * @return 字符串类型的主键
	 */
	String genStringId(String entityName);

	/**
	 * 获取字符串主键
	 * 
	 * @param entityType 实体类型
	 * @return 字符串类型的主键
	 * 
	 * @see #genStringId(String)
	 */
	String genStringId(IDataEntityType entityType);

	/**
	 * 批量获取字符串主键
	 * 
	 * @param entityName 实体名称
	 * @param count 请求的数量
	 * @return 字符串类型的主键
	 * 
	 * @see #genStringId(String)
	 */
	String[] genStringIds(String entityName, int count);

	/**
	 * 批量获取字符串主键
	 * 
	 * @param entityType 实体类型
	 * @param count 请求的数量
	 * @return 字符串类型的主键
	 * 
	 * @see #genStringId(String)
	 */
	String[] genStringIds(IDataEntityType entityType, int count);

	/**
	 * dump出ormImpl里的EntityTypeCache
	 * 
	 * @return string dump出ormImpl里的EntityTypeCache
	 */
	String getEntityTypeCacheDumpString();

	/**
	 * 获取查询的最大关联表数量
	 * @param algoKey 算法名称
	 * @param entityName 实体名称
	 * @param filters 过滤条件
	 * @param selectProperties 选择字段
	 * @return 最大关联表数量
	 */
	int getMaxQueryJoinTableCount(String algoKey, String entityName, QFilter[] filters, String selectProperties);

	/**
	 * Has no default body, so every ORM implementation must supply it.
	 */
	@SdkInternal
	MultiQuery $createMultiQuery(String algoKey, String entityName, QFilter[] filter);
}
