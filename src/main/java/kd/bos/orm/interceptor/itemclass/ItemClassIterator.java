/*
 * Reads the original rows in batches of cacheSize and, for each batch, collects the ids of the
 * base-data records the rows point to, grouped by the base-data name read from each row's type
 * column. Each group is fetched with one id-in query that selects only the properties behind the
 * dynamic fields. The results are cached under keys of the form name_id, and ItemClassRow reads
 * them through the same map. The cache is kept across batches until it holds cacheSize entries,
 * and is emptied before the next batch loads. setRowMeta must be called before the first row is
 * produced.
 */
package kd.bos.orm.interceptor.itemclass;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;

/**
 * 优化迭代器，分批读取原始数据后，按id向数据库查询基础资料数据，缓存到内存中
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class ItemClassIterator extends InnerRowIterator {

	// Serves as both the batch size and the cache limit; read from the system property
	// orm.opt.itemclass.batchSize, defaulting to 5000.
	private int cacheSize = Integer.getInteger("orm.opt.itemclass.batchSize", 5000);
	private Iterator<Row> iter;
	private RowMeta rowMeta;
	// RowMeta of each base-data query, keyed by base-data name; only the first one seen per name
	// is kept.
	private Map<String, RowMeta> itemclassRowMetas = new HashMap<>(8);
	private List<Row> cacheRow;
	private Map<String, Row> baseDataRows;
	private Iterator<Row> cacheRowIter;
	private Map<String, String> itemClassMapType;
	private Map<String, String> itemClassFieldAliasMapItemClass;
	private Map<String, String> itemClassFieldsAliasMapProperty;
	// Maps each base-data name to the dynamic field aliases to select from it; filled once in the
	// constructor.
	private Map<String, Set<String>> baseDataFieldsAlias;
	private Map<String, String> addFieldNameMapAlias;

	ItemClassIterator(Iterator<Row> iter, Map<String, String> itemClassMapType,
			Map<String, Map<String, IDataEntityType>> itemClassTypes, Map<String, String> itemClassFieldAliasMapItemClass,
			Map<String, String> itemClassFieldsAliasMapProperty, Map<String, String> addFieldNameMapAlias) {
		this.iter = iter;
		baseDataRows = new HashMap<>(cacheSize);
		baseDataFieldsAlias = new HashMap<>(16);
		this.itemClassMapType = itemClassMapType;
		this.itemClassFieldAliasMapItemClass = itemClassFieldAliasMapItemClass;
		this.itemClassFieldsAliasMapProperty = itemClassFieldsAliasMapProperty;
		this.addFieldNameMapAlias = addFieldNameMapAlias;
		// 构建动态字段查询的字段
		for (Iterator<Map.Entry<String, String>> iterator = itemClassFieldAliasMapItemClass.entrySet().iterator(); iterator.hasNext();) {
			// The chain runs dynamic field alias, its item-class field, that field's alias, the
			// type column, then the base-data names that type allows. Every allowed name gets the
			// field alias, so a single query per name covers all dynamic fields.
			Map.Entry<String, String> next = iterator.next();
			String itemClassFieldAlias = next.getKey();
			String itemClass = next.getValue();
			String itemClassAlias = addFieldNameMapAlias.get(itemClass);
			String itemClassType = itemClassMapType.get(itemClassAlias);
			Set<String> baseDatas = itemClassTypes.get(itemClassType).keySet();
			for (String baseDataName : baseDatas) {
				Set<String> alias = baseDataFieldsAlias.get(baseDataName);
				if (alias == null) {
					alias = new HashSet<>(2);
					baseDataFieldsAlias.put(baseDataName, alias);
				}
				alias.add(itemClassFieldAlias);
			}
		}
	}

	@Override
	protected boolean _hasNext() {
		// A null or empty cache means no batch has been read yet. When the source still has rows,
		// cacheData caches at least one, so returning true is correct.
		if (CollectionUtils.isEmpty(cacheRow)) {
			if (!iter.hasNext()){
			    // 查询未用到的字段的类型信息
                getItemclassRowMetas();
				return false;
			}
			cacheData();
			return true;
		} else {
			// 原始结果集缓存元素，缓存元素全部被遍历
			boolean b = cacheRowIter.hasNext();
			if (!b) {
				// 重新缓存数据，并更新是否存在下一个对象
				cacheRow = new ArrayList<>(cacheSize);
				// Cached base data outlives a batch, so ids repeated in later batches are not
				// queried again, until the cache reaches cacheSize entries.
				if (baseDataRows.size() >= cacheSize) {
					baseDataRows.clear();
				}
				cacheData();
                b = cacheRowIter.hasNext();
                if (!b && !baseDataRows.isEmpty()) {
                    // 没有数据了，直接释放资源
                    baseDataRows.clear();
                }
			}
			return b;
		}
	}

	@Override
	protected Row _next() {
		// _next reloads a batch itself when the current one is used up, so it works without a
		// preceding _hasNext call; once the source is exhausted it returns null.
		if (cacheRowIter != null && cacheRowIter.hasNext()) {
			Row origionRow = cacheRowIter.next();
			return new ItemClassRow(rowMeta, origionRow, baseDataRows, itemClassFieldAliasMapItemClass, itemClassMapType, addFieldNameMapAlias);
		} else {
			cacheRow = new ArrayList<>();
			if (baseDataRows.size() >= cacheSize) {
				baseDataRows.clear();
			}
			cacheData();
			if (cacheRowIter.hasNext()) {
				Row origionRow = cacheRowIter.next();
				return new ItemClassRow(rowMeta, origionRow, baseDataRows, itemClassFieldAliasMapItemClass, itemClassMapType, addFieldNameMapAlias);
			} else {
				return null;
			}
		}
	}

	private void cacheData() {
		cacheRow = new ArrayList<>(cacheSize);
		Map<String, List<Object>> typeIds = new HashMap<>(8);
		int count = 0;
		while (iter.hasNext()) {
            Row next = iter.next();
            // The persisted form of the row is cached, because the batch is read again only after
            // the source iterator has moved past it.
            next = RowUtil.persist(next);
            cacheRow.add(next);
            for (Iterator<Map.Entry<String, String>> iterator = itemClassMapType.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<String, String> entryNext = iterator.next();
                String itemClass = entryNext.getKey();
                String itemClassType = entryNext.getValue();
                String baseDataName;
                try {
                    // The type column is read under its own name first; if that throws, its alias
                    // from addFieldNameMapAlias is used, which is the same fallback ItemClassRow
                    // applies.
                    baseDataName = next.getString(itemClassType);
                } catch (Exception e) {
                    String alias = addFieldNameMapAlias.get(itemClassType);
                    baseDataName = next.getString(alias);
                }
                Object id = next.get(itemClass);
                // For example, type "bd_material" and id 100 give "bd_material_100", the same key
                // under which the fetched row is stored below.
                String key = baseDataName + "_" + id;
                // 如果缓存有，就不追加查询
                if (!baseDataRows.containsKey(key)) {
                    List<Object> ids = typeIds.get(baseDataName);
                    if (ids == null) {
                        ids = new ArrayList<>(cacheSize / 2);
                        typeIds.put(baseDataName, ids);
                    }
                    // An id repeated within one batch is added once per row, since the cache check
                    // only sees rows fetched by earlier batches.
                    ids.add(id);
                }
            }
            count++;
            if (count >= cacheSize) {
                break;
            }
        }
        // count is 0 only when the source was already exhausted; cacheRowIter then becomes empty,
        // which ends iteration.
        if (count == 0 || typeIds.isEmpty()) {
            // 基础资料均已缓存时，本批原始数据仍需遍历
            cacheRowIter = cacheRow.iterator();
            // 查询未用到的字段的类型信息
            getItemclassRowMetas();
            return;
        }
        for (Iterator<Map.Entry<String, Set<String>>> baseDataIterator = baseDataFieldsAlias.entrySet().iterator(); baseDataIterator.hasNext();) {
            Map.Entry<String, Set<String>> next = baseDataIterator.next();
            String baseDataName = next.getKey();
            Set<String> fiedAlias = next.getValue();
            // Only names with ids to fetch in this batch are queried; the others rely on rows
            // already cached.
            if (typeIds.containsKey(baseDataName)) {
                try (DataSet dataSet = getDataSet(typeIds.get(baseDataName), baseDataName, fiedAlias)) {
                    if (this.itemclassRowMetas.get(baseDataName) == null) {
                        this.itemclassRowMetas.put(baseDataName, dataSet.getRowMeta());
                    }
                    while (dataSet.hasNext()) {
                        Row baseDataRow = dataSet.next();
                        baseDataRow = RowUtil.persist(baseDataRow);
                        // The stored key is built from the returned id column in the same way the
                        // lookup key is built from the original row.
                        baseDataRows.put(baseDataName + "_" + baseDataRow.getString("id"), baseDataRow);
                    }
                }
            }
        }
        cacheRowIter = cacheRow.iterator();
	}

	private String buildSelectFields(Set<String> fieldAlias) {
		Set<String> returnFields = new HashSet<>(fieldAlias.size());
		for (String alias : fieldAlias) {
			String field = itemClassFieldsAliasMapProperty.get(alias);
			returnFields.add(field);
		}
		// id is always selected so each returned row can be keyed. The set drops duplicate
		// properties, and the column order follows HashSet iteration.
		returnFields.add("id");
		return String.join(",", returnFields);
	}

	private DataSet getDataSet(List<Object> params, String baseDataName, Set<String> fiedAlias) {
		QFilter filter = new QFilter("id", "in", params);
		// One query per base-data name, restricted by an id-in filter over the collected ids.
		return ORM.create().queryDataSet("ItemClassIterator_" + baseDataName, baseDataName, buildSelectFields(fiedAlias), new QFilter[] {filter});
	}

	public Collection<RowMeta> getItemclassRowMetas() {
		// Types never queried in a batch get their RowMeta from a query with an empty id list, so
		// ItemClassDataSet can still type their fields. The returned collection is the live values
		// view of the map.
		if (itemclassRowMetas.size() < baseDataFieldsAlias.size()) {
			for (Iterator<Map.Entry<String, Set<String>>> baseDataIterator = baseDataFieldsAlias.entrySet().iterator(); baseDataIterator.hasNext();) {
				Map.Entry<String, Set<String>> next = baseDataIterator.next();
				String baseDataName = next.getKey();
				if (itemclassRowMetas.get(baseDataName) != null) {
					continue;
				}
				Set<String> fiedAlias = next.getValue();
				try (DataSet dataSet = getDataSet(Collections.emptyList(), baseDataName, fiedAlias)) {
					this.itemclassRowMetas.put(baseDataName, dataSet.getRowMeta());
				}
			}
		}
		return itemclassRowMetas.values();
	}

	public void setRowMeta(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	@Override
	public void close() {
		cacheRow = null;
		baseDataRows = null;
		cacheRowIter = null;
		itemClassMapType = null;
		itemClassFieldAliasMapItemClass = null;
		itemClassFieldsAliasMapProperty = null;
		baseDataFieldsAlias = null;
	}

}
