/*
 * Wraps an original DataSet so that requested fields it cannot supply are filled from base-data
 * records looked up by id. The constructor builds an ItemClassIterator over the original rows and
 * has it read the first batch. It then derives the target RowMeta by matching each requested field
 * against the original columns and the base-data columns, and hands that RowMeta back to the
 * iterator. The maps passed in are shared by reference with the iterator and the rows it creates.
 */
package kd.bos.orm.interceptor.itemclass;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * 构建含有适配器字段的dataset </br>
 * 构建核心思路：获取原始结果集字段和最终结果集字段，原始结集中不存在的字段，通过追溯元数据--查询id--获取基础资料字段值得方式
 */
class ItemClassDataSet extends AbstractDataSet {

	private DataSet origionDataSet;
	private String[] origionFields;
	private IDataEntityType entityType;
	private Map<String, String> itemClassMapType;
	private Map<String, String> itemClassFieldAliasMapItemClass;
	private Map<String, Map<String, IDataEntityType>> itemClassTypes;
	private Map<String, String> itemClassFieldsAliasMapProperty;
	private RowMeta rowMeta;
	private ItemClassIterator itemClassIterator;
	private Map<String, String> addFieldNameMapAlias;

	ItemClassDataSet(DataSet origionDataSet, String[] origionFields, IDataEntityType entityType,
			Map<String, String> itemClassMapType, Map<String, Map<String, IDataEntityType>> itemClassTypes,
			Map<String, String> itemClassFieldAliasMapItemClass, Map<String, String> itemClassFieldsAliasMapProperty,
			Map<String, String> addFieldNameMapAlias) {
		// The cast requires the original DataSet to be an AbstractDataSet; any other
		// implementation fails here with a ClassCastException.
		super("ItemClassDataSet", (AbstractDataSet)origionDataSet);
		this.origionDataSet = origionDataSet;
		this.origionFields = origionFields;
		this.entityType = entityType;
		this.itemClassMapType = itemClassMapType;
		this.itemClassTypes = itemClassTypes;
		this.itemClassFieldAliasMapItemClass = itemClassFieldAliasMapItemClass;
		this.itemClassFieldsAliasMapProperty = itemClassFieldsAliasMapProperty;
		this.addFieldNameMapAlias = addFieldNameMapAlias;
		// Must run after all assignments above, since buildRowMeta reads every one of these
		// fields.
		rowMeta = buildRowMeta();
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		return rowMeta;
	}

	@Override
	protected InnerRowIterator createIterator() {
		return itemClassIterator;
	}

	@Override
	public void realClose() {
		if (origionDataSet != null) {
			origionDataSet.close();
		}
		if (origionFields != null) {
			origionFields = null;
		}
		// These maps are the same instances held by the iterator and its rows, so clearing them
		// empties what those objects see too; itemClassTypes is only read by the iterator's
		// constructor.
		if (itemClassMapType != null) {
			itemClassMapType.clear();
		}
		if (itemClassFieldAliasMapItemClass != null) {
			itemClassFieldAliasMapItemClass.clear();
		}
		if (itemClassTypes != null) {
			itemClassTypes.clear();
		}
		if (itemClassFieldsAliasMapProperty != null) {
			itemClassFieldsAliasMapProperty.clear();
		}
	}

	private RowMeta buildRowMeta() {
		itemClassIterator = new ItemClassIterator(((AbstractDataSet)origionDataSet).innerIterator(), itemClassMapType, itemClassTypes,
				itemClassFieldAliasMapItemClass, itemClassFieldsAliasMapProperty, addFieldNameMapAlias);
		// Loads the first batch so the base-data types met in it already have a RowMeta before
		// getItemclassRowMetas queries the remaining ones.
		initCacheRow();
		Map<String, Field> fieldMap = getFieldMap(origionDataSet.getRowMeta());
		Map<String, Field> itemFieldMap = getFieldMap(itemClassIterator.getItemclassRowMetas());
		Field[] returnFields = new Field[origionFields.length];
		String entityName = entityType.getName();
		for (int i = 0; i < origionFields.length; i++) {
			// Each entry is "name" or "name alias", and the last space-separated token is the
			// alias. Lookup order is original column by alias, original column with the entity
			// prefix removed, base-data column by alias, then base-data column with the prefix
			// removed; e.g. with entity "bd_material", "bd_material.number" fails as a whole and
			// then matches a column "number".
			String[] nameAndAlias = origionFields[i].split(" ");
			String alias = nameAndAlias[nameAndAlias.length - 1];
			String lowerAlias = alias.toLowerCase(Locale.ENGLISH);
			Field field = fieldMap.get(lowerAlias);
			if (field != null) {
				returnFields[i] = field;
				continue;
			}
			String realAlias = null;
			if (alias.startsWith(entityName + ".")) {
				realAlias = lowerAlias.substring((entityName + ".").length());
				field = fieldMap.get(realAlias);
				if (field != null) {
					returnFields[i] = field;
					continue;
				}
			}
			field = itemFieldMap.get(lowerAlias);
			if (field != null) {
				returnFields[i] = field;
				continue;
			}
			if (alias.startsWith(entityName + ".")) {
				field = itemFieldMap.get(realAlias == null ? lowerAlias.substring((entityName + ".").length()) : realAlias);
				if (field != null) {
					returnFields[i] = field;
					continue;
				}
			}
			// Nothing matched, so the field is kept with unknown type; this keeps the row width
			// equal to origionFields.length.
			returnFields[i] = new Field(nameAndAlias[0], nameAndAlias[nameAndAlias.length - 1], DataType.UnknownType, true);
		}
		RowMeta returnRowMeta = new RowMeta(returnFields);
		// The iterator needs this RowMeta before it creates any row, because each ItemClassRow
		// resolves values by index through it.
		itemClassIterator.setRowMeta(returnRowMeta);
		return returnRowMeta;
	}

	private Map<String, Field> getFieldMap(RowMeta rowMeta) {
		Map<String, Field> fieldMap = new HashMap<>(2);
		Field[] fields = rowMeta.getFields();
		for (Field field : fields) {
			// Keys are lower-cased so matching ignores case; a later field with the same alias
			// replaces an earlier one.
			fieldMap.put(field.getAlias().toLowerCase(Locale.ENGLISH), field);
		}
		return fieldMap;
	}

	private Map<String, Field> getFieldMap(Collection<RowMeta> rowMetas) {
		Map<String, Field> fieldMap = new HashMap<>(2);
		for (RowMeta rowMeta : rowMetas) {
			// When two base-data types expose the same alias, which field is kept depends on the
			// collection's iteration order.
			fieldMap.putAll(getFieldMap(rowMeta));
		}
		return fieldMap;
	}

	private void initCacheRow() {
		// Called only for its side effect of reading the first batch; the boolean result is not
		// needed.
		itemClassIterator.hasNext();
	}

}
