/*
 * Presents one original row through the target RowMeta, deciding for each field from its alias
 * whether the value comes from the original row or from a cached base-data row. For a dynamic
 * field it reads the id and the base-data type from the original row. It then builds the same
 * name_id key ItemClassIterator uses and reads the field from the matching cached row.
 */
package kd.bos.orm.interceptor.itemclass;

import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.ORMException;

class ItemClassRow extends AbstractRow {

	private RowMeta rowMeta;
	private Row origionRow;
	/**
	 * Shared with the iterator, which may clear it when loading a later batch; a dynamic value
	 * read after that returns null.
	 */
	private Map<String, Row> baseDataRow;
	private Map<String, String> itemClassFieldAliasMapItemClass;
	private Map<String, String> itemClassMapType;
	private Map<String, String> addFieldNameMapAlias;
	private static final Log LOGGER = LogFactory.getLog(ItemClassRow.class);

	ItemClassRow(RowMeta rowMeta, Row origionRow, Map<String, Row> baseDataRow, Map<String, String> itemClassFieldAliasMapItemClass,
			Map<String, String> itemClassMapType, Map<String, String> addFieldNameMapAlias) {
		this.rowMeta = rowMeta;
		this.origionRow = origionRow;
		this.baseDataRow = baseDataRow;
		this.itemClassFieldAliasMapItemClass = itemClassFieldAliasMapItemClass;
		this.itemClassMapType = itemClassMapType;
		this.addFieldNameMapAlias = addFieldNameMapAlias;
	}

	@Override
	public Object[] values() {
		int fieldCount = rowMeta.getFieldCount();
		Object[] values = new Object[fieldCount];
		for (int i = 0; i < fieldCount; i++) {
			// Each slot goes through get, so dynamic fields resolve exactly as single reads do.
			values[i] = get(i);
		}
		return values;
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}

	@Override
	public int size() {
		return rowMeta.getFieldCount();
	}

	@Override
	public Object get(int idx) {
		String alias = rowMeta.getField(idx).getAlias();
		String itemClass = itemClassFieldAliasMapItemClass.get(alias);
		if (itemClass != null) {
		    String itemClassType = itemClassMapType.get(itemClass);
		    // itemClassMapType is keyed by id-field alias. When the item-class name itself is not
		    // a key, it is first mapped to its alias, and that alias is also used to read the id.
		    if (itemClassType == null) {
		        itemClass = addFieldNameMapAlias.get(itemClass);
		        itemClassType = itemClassMapType.get(itemClass);
            }
			Object id = origionRow.get(itemClass);
			String baseDataName;
			try {
			    baseDataName = origionRow.getString(itemClassType);
            } catch (Exception e) {
                String realAlias = addFieldNameMapAlias.get(itemClassType);
                baseDataName = origionRow.getString(realAlias);
            }
			Row row = baseDataRow.get(baseDataName + "_" + id);
			// No cached row means the id was not returned by the base-data query or the cache was
			// cleared, so the dynamic field reads as null.
			if (row == null) {
				return null;
			}
			return getValue(row, alias);
		}
		return getValue(origionRow, alias);
	}
	
	private Object getValue(Row row, String alias) {
		try {
			// A failed read is rethrown as ORMException.fieldNotExists. The message lists the
			// alias, the target field names and both rows.
			return row.get(alias);
		} catch (Exception e) {
			String msg = String.format(
					"get value error,alias:[%s],allfields:[%s],origionRow:%s,itemclassFields:[%s],itemclassRow:%s",
					alias, String.join(",", rowMeta.getFieldNames()), origionRow.toString(),
					row instanceof AbstractRow ? String.join(",", ((AbstractRow)row).getRowMeta().getFieldNames()) : "",
					row.toString());
			LOGGER.error(msg, e);
			throw new ORMException(ORMException.fieldNotExists, msg, e);
		}
	}

}
