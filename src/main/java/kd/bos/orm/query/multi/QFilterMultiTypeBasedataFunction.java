/*
 * Rewrites a query filter whose value is a MultiBaseDataFilterValue in place. String values are
 * parsed into the Java type of the base-data property they are compared with. The entity type
 * behind the join property is then resolved and recorded in the caller's entityTypeMap under its
 * root-qualified name. apply drives this: it calls convertValue, which runs tranferValue on each
 * value, then uses getProperty to find the join property on its owning entity. Both steps need ctx
 * to already hold entity items for these paths; filters with any other kind of value pass through
 * unchanged.
 */
package kd.bos.orm.query.multi;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.EntityItemProperty;
import kd.bos.orm.query.EntityNotExistsException;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.NoSuchPropertyException;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.oql.g.expr.SelectFields;
import kd.bos.orm.util.StringUtils;

public class QFilterMultiTypeBasedataFunction implements Function<QFilter, QFilter> {

	private MultiQueryParameter mp;
	private QContext ctx;
	/**
	 * Both formats are shared by every tranferValue call on this instance; the length of the
	 * trimmed input string decides which one is used.
	 */
	private SimpleDateFormat dateSdf = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat dateTimeSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private String rootName;
	/**
	 * Supplied by the caller and filled by apply, keyed by the root-qualified join property, so
	 * the caller can read the resolved types after mapping its filters.
	 */
	private Map<String, MultiQueryBuilder.EntityTypeItem> entityTypeMap;

	public QFilterMultiTypeBasedataFunction(MultiQueryParameter mp, QContext ctx, String rootName,
			Map<String, MultiQueryBuilder.EntityTypeItem> entityTypeMap) {
		this.mp = mp;
		this.ctx = ctx;
		this.rootName = rootName;
		this.entityTypeMap = entityTypeMap;
	}

	@Override
	public QFilter apply(QFilter filter) {
		if (filter == null) {
			return filter;
		}
		Object value = filter.getValue();
		// Only multi-type base-data values are rewritten; the same filter object is returned
		// either way, with its value object mutated rather than replaced.
		if (!(value instanceof MultiBaseDataFilterValue)) {
			return filter;
		}

		MultiBaseDataFilterValue multi = (MultiBaseDataFilterValue) value;

		String baseDataName = multi.getBaseDataName();
		if (StringUtils.isEmpty(baseDataName)) {
			throw new IllegalArgumentException("not declare basedtaname!");
		}
		// baseDataName 是主实体的某一个实体属性的全名
		String joinProperty = multi.getJoinProperty();

		String filterProperty = filter.getProperty();
		// A property of "1" has no base-data path to look up, so unless the operator is ftlike or
		// match, a string value is just parsed as an int ("1" becomes 1; non-numeric text throws
		// NumberFormatException).
		if ("1".equalsIgnoreCase(filterProperty) && !"ftlike".equalsIgnoreCase(filter.getCP())
				&& !"match".equalsIgnoreCase(filter.getCP())) {
			if (multi.getValue() instanceof String) {
				multi.setValue(Integer.parseInt((String) multi.getValue()));
			}
		} else {
			// 第一步，分析属性值
			// 第二步，比较值类型，作类型转换
			int index = joinProperty.length();
			convertValue(multi, filterProperty, index);
		}

		String fullObjName = joinProperty;

		// For example, rootName "bill" and joinProperty "mulbd" give fullObjName "bill.mulbd" and
		// subObj "mulbd"; a join property that already starts with "bill." is kept as is.
		if (!joinProperty.startsWith(rootName + ".")) {
			fullObjName = rootName + "." + joinProperty;
		}
		EntityItem entityItem = ctx.getEntityItem(fullObjName);
		int pos = fullObjName.lastIndexOf('.');
		String subObj;
		if (pos != -1) {
			subObj = fullObjName.substring(pos + 1);
		} else {
			subObj = fullObjName;
		}
		if (entityItem == null) {
			throw new IllegalArgumentException(" the entity  " + fullObjName + " not exists");
		}

		MultiQueryBuilder.EntityTypeItem ti;
		// A null result from getProperty falls through to the last branch, which lets the
		// EntityTypeItem constructor report a missing entity.
		IDataEntityProperty p = getProperty(entityItem.entityType, subObj);
		if (p instanceof ICollectionProperty) {
			IDataEntityType t = ((ICollectionProperty) p).getItemType();
			ti = new MultiQueryBuilder.EntityTypeItem(t, subObj);
		} else if (p instanceof IComplexProperty) {
			IDataEntityType t;
			// The flex property is recognised by its class name, and its base-data type is
			// resolved through ORMConfiguration with the shared mp.entityTypeCache.
			if ("kd.bos.entity.property.FlexProp".equalsIgnoreCase(p.getClass().getName())) {
				t = ORMConfiguration.innerGetBaseDataEntityType((IComplexProperty) p, mp.entityTypeCache);
			} else {
				t = entityItem.entityType;
			}
			ti = new MultiQueryBuilder.EntityTypeItem(t, subObj);
		}

		else {
			try {
				ti = new MultiQueryBuilder.EntityTypeItem(entityItem.entityType, subObj);
			} catch (EntityNotExistsException enxe) {
				throw new RuntimeException(
						BosRes.get("bos-ormengine", "MultiQueryBuilder_0",
								"Entity %1$s's property %2$s does not exist;Or the property's db field is not configured.",
								new Object[] { fullObjName, subObj }),
						enxe);
			}
		}
		// A later filter on the same join property replaces the earlier entry for that key.
		entityTypeMap.put(fullObjName, ti);
		return filter;
	}

	/**
	 * Looks up the base-data property that the filter compares against and replaces multi's value
	 * with values of that property's type; a null value is left as it is.
	 */
	private void convertValue(MultiBaseDataFilterValue multi, String filterProperty, int index) {
		// multi 值类型
		// filterProperty 主实体属性
		if (filterProperty.equalsIgnoreCase(multi.getJoinProperty())) {
			// 不能使用本属性
			filterProperty = filterProperty + ".id";
		}
		// Trace: joinProperty "mulbd", filterProperty "mulbd.group.name" gives bdProperty
		// "group.name", so the entity looked up is baseDataName + ".group" and the property is
		// "name"; a filter on "mulbd" alone becomes "mulbd.id", giving "id" on the base data
		// itself.
		String bdProperty = filterProperty.substring(index + 1);
		int dotIndex = bdProperty.lastIndexOf(".");
		String fullObjectName = multi.getBaseDataName();
		if (dotIndex != -1) {
			fullObjectName = fullObjectName + "." + bdProperty.substring(0, dotIndex);
			// c.nk
			bdProperty = bdProperty.substring(dotIndex + 1);
		}
		// Both lookups throw NoSuchPropertyException with a localized message rather than
		// returning, so a bad path fails before any value is touched.
		EntityItem entityItem = ctx.getEntityItem(fullObjectName);
		if (entityItem == null) {
			throw new NoSuchPropertyException(BosRes.get("bos-ormengine", "EntityItem_1",
					"The entity {0} does not exist.", new Object[] { fullObjectName }));
		}
		EntityItemProperty propertyItem = entityItem.getPropertyItem(bdProperty);
		if (propertyItem == null) {
			throw new NoSuchPropertyException(BosRes.get("bos-ormengine", "EntityItem_0",
					"Entity %1$s's property %2$s does not exist;Or the property's db field is not configured.",
					new Object[] { multi.getBaseDataName(), bdProperty }));
		}
		Class<?> propertyType = propertyItem.getPropertyType().getPropertyType();
		Object value = multi.getValue();
		if (value == null) {
			return;
		}
		// Collections and arrays both become a new ArrayList of converted elements, so an array
		// value never reaches the query in array form.
		boolean isCollection = (value instanceof Collection);
		if (isCollection) {
			Collection c = (Collection) value;
			Iterator iterator = c.iterator();
			List<Object> values = new ArrayList<>(c.size());
			while (iterator.hasNext()) {
				values.add(tranferValue(propertyType, iterator.next()));
			}
			multi.setValue(values);
		} else {
			if (value.getClass().isArray()) {
				int length = Array.getLength(value);
				List<Object> convertValue = new ArrayList<>(length);
				for (int i = 0; i < length; i++) {
					// 2.2 如果需要转换值
					convertValue.add(tranferValue(propertyType, Array.get(value, i)));
				}
				multi.setValue(convertValue);

			} else {
				multi.setValue(tranferValue(propertyType, value));
			}
		}
	}

	/**
	 * Only String inputs are converted; other objects, and strings for property types not listed
	 * here, are returned untouched. Parse failures propagate as the standard unchecked exceptions,
	 * for example NumberFormatException.
	 */
	private Object tranferValue(Class<?> propertyType, Object value) {
		if (!(value instanceof String)) {
			return value;
		}
		if (propertyType == Long.class || propertyType == long.class) {
			return Long.parseLong((String) value);
		} else if (propertyType == Integer.class || propertyType == int.class) {
			return Integer.parseInt((String) value);
		} else if (propertyType == Byte.class || propertyType == byte.class) {
			return Byte.parseByte((String) value);
		} else if (propertyType == Short.class || propertyType == short.class) {
			return Short.parseShort((String) value);
		} else if (propertyType == Double.class || propertyType == double.class) {
			return Double.parseDouble((String) value);
		}

		else if (propertyType == Character.class || propertyType == char.class) {
			// Only the first character is kept, so "ab" becomes 'a' and an empty string throws
			// StringIndexOutOfBoundsException.
			return ((String) value).charAt(0);
		} else if (propertyType == Boolean.class || propertyType == boolean.class) {
			return Boolean.parseBoolean((String) value);
		} else if (propertyType == BigDecimal.class) {
			return new BigDecimal((String) value);
		} else if (propertyType == Date.class || propertyType == Timestamp.class) {
			String dateStr = (String) value;
			Date returnDate;
			try {
				// A trimmed length of exactly 10 characters selects the date-only pattern; any
				// other length is parsed with the date-time pattern. A ParseException is wrapped
				// in a RuntimeException that keeps its message.
				if (dateStr.trim().length() == 10) {
					returnDate = dateSdf.parse(dateStr);
				} else {
					returnDate = dateTimeSdf.parse(dateStr);
				}
			} catch (Exception e) {
				throw new RuntimeException(e.getMessage(), e);
			}
			if (propertyType == Timestamp.class) {
				return new Timestamp(returnDate.getTime());
			} else {
				return returnDate;
			}
		}
		return value;
	}

	private String getRealProperty(QFilter filter) {
		if ("1".equals(filter.getProperty())) {
			return "1";
		}
		List<PropertyField> propertyFields = SelectFields.parseFrom(filter.getProperty()).createPropertyFields(rootName);
		PropertyField field = propertyFields.get(0);
		PropertySegExpress propertySegExpress = field.getPropertySegExpress();
		if (propertySegExpress.isExpress()) {
			return propertySegExpress.getFullPropertyNames().get(0);
		}
		return filter.getProperty();
	}

	/**
	 * Tries an exact name match first, then compares every property name case-insensitively with
	 * English lower-casing; returns null when neither finds a match.
	 */
	private IDataEntityProperty getProperty(IDataEntityType type, String name) {
		IDataEntityProperty property = type.getProperties().get(name);
		if (property == null) {
			name = name.toLowerCase(Locale.ENGLISH);
			DataEntityPropertyCollection properties = type.getProperties();
			int l = properties.size();
			for (int i = 0; i < l; i++) {
				IDataEntityProperty p = properties.get(i);
				String n = p.getName().toLowerCase(Locale.ENGLISH);
				if (name.equals(n)) {
					return p;
				}
			}
		}
		return property;
	}

}
