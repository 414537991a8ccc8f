/*
 * Rewrites an ORM query so that fields reached through a property whose runtime class is
 * kd.bos.entity.property.ItemClassProp are not read directly; instead the item-class property and
 * its type property are selected, and the values are resolved after the query by ItemClassDataSet.
 * handleSelectFields must run first: it parses the select list, detects such paths, fills the
 * shared instance maps, stores origionFields and sets needPostHandle. handleOrderBys then reads
 * needPostHandle and may defer ordering into originOrderBys. postHandle wraps the result with
 * those maps and applies the deferred ordering. All three steps act only when the tenant's
 * ITEMCLASS_SUPPORT setting or the query hint enables item-class queries.
 */
package kd.bos.orm.interceptor.itemclass;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORMHint;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.interceptor.AbstraceInterceptor;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.multi.OrderByInfo;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.PropertySegExpress;
import kd.bos.orm.query.oql.g.expr.OrderBys;
import kd.bos.orm.query.oql.g.expr.SelectFields;
import kd.bos.orm.util.Tuple;

public class ItemClassSelectFieldInterceptor extends AbstraceInterceptor {
	
	/**
	 * Shared type cache handed to every ORMConfiguration.innerGetDataEntityType call made here.
	 */
	private Map<String, IDataEntityType> entityTypeCache;
	
	/**
	 * Entity type of a parent path (the part before the last dot, entity prefix removed), filled
	 * lazily by getEntityType.
	 */
	private Map<String,IDataEntityType> fullObjTypeCache = new HashMap<>(2);
	
	/**
	 * Reflective handles are loaded on the first item-class match in isItemClass and reused
	 * afterwards; getTypePropNameMethod is read by getFullItemClassTypeName.
	 */
	private Class<?> itemClassPropCls;
	
	private Method getTypePropNameMethod;
	
	/**
	 * Loaded together with getItemTypesMethod the first time isItemClass needs the item types of a
	 * type property.
	 */
	private Class itemClassTypePropCls;
	
	private Method getItemTypesMethod;
	
	/**
	 * 键为alias或群属性字段名,值为对应的类型字段名
	 */
	private Map<String,String> itemClassMapType;
	
	/**
	 * Field alias (entity prefix removed), or a generated "<itemclass>.id" key, mapped to the
	 * item-class path it is read through.
	 */
	private Map<String,String> itemClassFieldsAliasMapItemClass;
	
	/**
	 * Raw field paths found to be item-class fields, entity prefix removed; handleOrderBys uses
	 * them to recognise order items written by path rather than alias.
	 */
	private Set<String> itemClassFields;
	
	/**
	 * Select expression without entity prefix mapped to its alias, built by initAllFieldMapAlias;
	 * used to rename order items and to detect alias clashes for added fields.
	 */
	private Map<String,String> allFieldMapAlias=new HashMap<>(8);
	
	/**
	 * 原字段及alias（field as alias）
	 */
	private Map<String,String> itemClassFieldsAliasMapProperty;
	
	/**
	 * Type property path mapped to the base-data entity name and entity type of each item type it
	 * allows; filled at most once per type path.
	 */
	private Map<String,Map<String,IDataEntityType>> itemClassTypes;
	
	/**
	 * Complete field list handed to ItemClassDataSet; rebuildFields may append result id columns
	 * to it.
	 */
	private String[] origionFields;
	
	private String origionSelectExpr;
	
	/**
	 * Set only when an order-by item used an item-class field; that ordering is then applied to
	 * ItemClassDataSet instead of the database query.
	 */
	private String originOrderBys;
	
	/**
	 * True once at least one select field is read wholly through one item class; reset to false
	 * when a field mixes item classes or parsing fails.
	 */
	private boolean needPostHandle;

	private IDataEntityType entityType;
	
	/**
	 * Suffix counter for aliases of added fields that clash with an existing alias, e.g. "group"
	 * becomes "group_0" and the next clash uses 1.
	 */
	private int count=0;
	
	/**
	 * Name of each added item-class or type field mapped to the alias it is selected under.
	 */
	private Map<String,String> addFieldNameMapAlias=new HashMap<>(2);
	
	public ItemClassSelectFieldInterceptor(Map<String,IDataEntityType> entityTypeCache) {
		super();
		this.entityTypeCache = entityTypeCache;
	}

	private static final Log logger = LogFactory.getLog(ItemClassSelectFieldInterceptor.class);
	
	@Override
	public String handleSelectFields(String selectFields) {
		// Kept apart so the catch block can return the untouched expression.
		String bakSelectField=selectFields;
		origionSelectExpr = bakSelectField;
		try {	
		ORMHint hint = getParam().getHint();
		if (ORMConfig.ITEMCLASS_SUPPORT.getBoolean(RequestContext.get().getTenantId())
				|| (hint.getEnableItemclassQuery() != null && hint.getEnableItemclassQuery())) {
			// Maps are created before the early return below; a blank or "*" select is returned
			// unchanged with needPostHandle left as it was.
			initMap();
			if(origionSelectExpr==null||origionSelectExpr.trim().length()==0||"*".equals(origionSelectExpr.trim())) {
				return origionSelectExpr;
			}
			String entityName = getParam().getEntityName();
			entityType = ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache);
			// Each PropertyField carries a full name, an alias and possibly a segment expression
			// listing every property it reads.
			List<PropertyField> allFields = SelectFields.parseFrom(origionSelectExpr).createPropertyFields(entityName);
			// firstQueryFieldsAndAlis is the reduced list sent to the database;
			// allQueryFieldsAndAlis becomes origionFields for post-processing; newFieldList
			// collects id fields added by isItemClass; fieldMapItemClass maps a property path to
			// its item-class path.
			List<String> firstQueryFieldsAndAlis=new ArrayList<>(allFields.size());
			List<String> allQueryFieldsAndAlis=new ArrayList<>(allFields.size());
			List<String> newFieldList=new ArrayList<>(allFields.size());
			Map<String,String> firstFieldMapAlias=new HashMap<>(8);
			Map<String,String> fieldMapItemClass=new HashMap<>(8);
			Set<String> newAddField=new HashSet<>(2);
			// Must run before the loop because getFullItemClassTypeName checks allFieldMapAlias
			// for alias clashes.
			initAllFieldMapAlias(allFields);
			for (PropertyField propertyField : allFields) {
				boolean containsExpr = propertyField.getPropertySegExpress()==null?false:propertyField.getPropertySegExpress().isExpress();
				List<String> propertyFields =new ArrayList<>(8);
				if(containsExpr) {
					propertyFields.addAll(propertyField.getPropertySegExpress().getFullPropertyNames());
				}else {//单属性见一个PropertyField
					String propertyName = propertyField.getPropertySegExpress() == null ? propertyField.getFullName()
							: propertyField.getPropertySegExpress().getFullPropertyNames().get(0);
					propertyFields.add(propertyName);
				}
				// Counts properties of this field that belong to the item class; the field is
				// rerouted only when the count equals the number of properties it reads.
				int itemclassSize=0;
				Set<String> tempNewAddFieldSet=new HashSet<>(2);
				String tempItemClass=null;
                String alias= propertyField.getAlias();
                String newAlias= propertyField.getAlias().replaceFirst(entityName + "\\.", "");
				for (String pro : propertyFields) {  
					//qfilter中的字段不按群属性处理；select expr中可能多个关联字段，如果不对应同一个群属性,则忽略
					if(!isQFilterField(pro,entityName) && isItemClassField(propertyFields,pro,alias,fieldMapItemClass,newFieldList)){
						itemclassSize++;
						String itemClass=fieldMapItemClass.get(pro);
						String itemClassAlias = addFieldNameMapAlias.get(itemClass);
						// Entries have the form "path alias"; both the item-class field and its
						// type field are queued for the reduced select.
						tempNewAddFieldSet.add(itemClass + " " + itemClassAlias);
						String itemClassMapType=this.itemClassMapType.get(itemClassAlias);
						String itemClassMapTypeAlias = addFieldNameMapAlias.get(itemClassMapType);
						tempNewAddFieldSet.add(itemClassMapType + " " + itemClassMapTypeAlias);
						if(tempItemClass==null) {
							tempItemClass=fieldMapItemClass.get(pro);
						}else {
							// Two item classes in one field end the whole rewrite: the original
							// select is returned and post-processing is disabled.
							if(!tempItemClass.equals(fieldMapItemClass.get(pro))){
								needPostHandle=false;
								return origionSelectExpr;
							}
						}
					}else if(tempItemClass!=null && (pro.equals(tempItemClass) ) ) {
						itemclassSize++;
					}
				}
 
				PropertySegExpress propertySegExpress = propertyField.getPropertySegExpress();
				// Fields without a segment expression are always queried as written.
				if (propertySegExpress == null) {
					firstQueryFieldsAndAlis.add(propertyField.getFullName() + " as " + propertyField.getAlias());
					firstFieldMapAlias.put(propertyField.getFullName(), propertyField.getAlias());
				}else {
					String orginExpr = propertyField.getPropertySegExpress().toString();
					String expr=orginExpr.replaceAll(entityName + "\\.", "");
					// Example with entity "bd" and "group.name as gname" where group is an item
					// class: the field leaves the reduced list, "group" and its type field are
					// added, and later "name as gname" is read from the item-class row.
					// Expressions get the item-class prefix stripped from every property
					// reference.
					if(tempItemClass!=null && (itemclassSize==propertyFields.size()) ) {
						newAddField.addAll(tempNewAddFieldSet);
						needPostHandle=true;
						if(containsExpr) { //表达式字段，用去掉群属性前缀的表达式替换map中的原字段
							itemClassFieldsAliasMapProperty.remove(newAlias);
							itemClassFieldsAliasMapProperty.put(newAlias, expr.replaceAll(tempItemClass+"\\.", "")+" as "+newAlias);
						}
					}else if(!orginExpr.equals(propertyField.getAlias())) {
						firstQueryFieldsAndAlis.add(expr + " as " + propertyField.getAlias());
						firstFieldMapAlias.put(expr, propertyField.getAlias());//可能存在以表名开头，查询字段时没有表名
					}else{
						firstQueryFieldsAndAlis.add(expr + " as " + newAlias);
						firstFieldMapAlias.put(expr, newAlias);
					}
					// Every field with a segment expression enters the full list, including
					// rerouted item-class fields.
					if(!orginExpr.equals(propertyField.getAlias())){//主要是以表名开头
						allQueryFieldsAndAlis.add(expr + " as " + propertyField.getAlias());
					}else{
						allQueryFieldsAndAlis.add(expr + " as "+newAlias);
					}
				}  
			}
			if(!needPostHandle) {
				return origionSelectExpr;
			}
			//存在重复字段别名 对应不同的实际字段
			if (!newAddField.isEmpty()) {
				for (String newField : newAddField) {
					String alias = firstFieldMapAlias.get(newField);
					if (alias == null) {
						firstQueryFieldsAndAlis.add(newField);
						continue;
					}
					if (!alias.equalsIgnoreCase(newField)) {
						if (alias.startsWith(entityName + ".") && !newField.startsWith(entityName + ".")
								&& !(entityName + "." + newField).equals(alias)) {
							firstQueryFieldsAndAlis.add(newField);
						} else if (!alias.startsWith(entityName + ".") && newField.startsWith(entityName + ".")
								&& !(entityName + "." + alias).equals(newField)) {
							firstQueryFieldsAndAlis.add(newField);
						}
						if (!(newField.startsWith(entityName + ".") || alias.startsWith(entityName + "."))
								|| (newField.startsWith(entityName + ".") && alias.startsWith(entityName + "."))) {
							firstQueryFieldsAndAlis.add(newField);
						}
					}
				}
			}
			// Generated id fields are appended to the full list unless the select already holds
			// the same expression under an identical alias.
			if(!newFieldList.isEmpty()) {
				for (String newField : newFieldList) {
					String alias = allFieldMapAlias.get(newField);
					if(alias!=null && newField.equalsIgnoreCase(alias))continue;
					allQueryFieldsAndAlis.add(newField);
				}
			}
			// The full list is kept for ItemClassDataSet while only the reduced list is returned
			// for the database query.
			origionFields=allQueryFieldsAndAlis.toArray(new String[allQueryFieldsAndAlis.size()]);
			return  String.join(",",firstQueryFieldsAndAlis);
		}
		} catch (Exception e) {
			// Any failure falls back to the untouched select and turns post-processing off.
			logger.info("handleSelectFields error",e);
			needPostHandle=false;
			return bakSelectField;
		}
		return origionSelectExpr;
		
	}
	
	//获取所有字段vs别名（物理表字段）
	private void initAllFieldMapAlias(List<PropertyField> allFields) {
		String entityName = getParam().getEntityName();
		for (PropertyField propertyField : allFields) {
			String orginExpr = propertyField.getPropertySegExpress() == null ? propertyField.getFullName()
					: propertyField.getPropertySegExpress().toString();
			String expr=orginExpr.replaceAll(entityName + "\\.", "");
			String newAlias= propertyField.getAlias().replaceFirst(entityName + "\\.", "");
			if(!orginExpr.equals(propertyField.getAlias())) {
				allFieldMapAlias.put(expr, propertyField.getAlias());//可能存在以表名开头，查询字段时没有表名
			}else{
				allFieldMapAlias.put(expr, newAlias);
			}
		}
	
	}
	
	@Override
	protected String handleOrderBys(String orderBys) {
		ORMHint hint = getParam().getHint();
		if (!ORMConfig.ITEMCLASS_SUPPORT.getBoolean(RequestContext.get().getTenantId())
				&& (hint.getEnableItemclassQuery() == null || !hint.getEnableItemclassQuery()) ) {
			return orderBys;
		}
		if(!needPostHandle) {
			return orderBys;
		}
		if (orderBys==null || orderBys.trim().length()==0) {
			return orderBys;
		}
		try {
			String[] orderByArray = orderBys.split(",");
			String entityName = getParam().getEntityName();
			StringBuilder returnOrderBy = new StringBuilder();
			StringBuilder originOrderBy = new StringBuilder();
			boolean containsItemClassField = false;
			List<OrderByInfo> orderInfos = OrderBys.parseFrom(orderBys).createOrderInfos(entityName);
			for (int i = 0; i < orderInfos.size(); i++) {
				List<String> fullPropertyNames = orderInfos.get(i).getPropertySegExpress().getFullPropertyNames();
				String ordering = orderInfos.get(i).getOrdering() == null ? "" : orderInfos.get(i).getOrdering();
				for (String propertyName : fullPropertyNames) {
					propertyName = propertyName.replaceFirst(entityName + "\\.", "");
					// An item-class field can be named by its alias or by its path; a path is
					// replaced by its alias from allFieldMapAlias.
					if (itemClassFieldsAliasMapItemClass.containsKey(propertyName)) {
						containsItemClassField = true;
						originOrderBy.append(propertyName).append(' ').append(ordering);
						if (i < orderInfos.size() - 1) {
							originOrderBy.append(",");
						}
						continue;
					} else if (itemClassFields.contains(propertyName)) {
						containsItemClassField = true;
						originOrderBy.append(allFieldMapAlias.get(propertyName)).append(' ').append(ordering);
						if (i < orderInfos.size() - 1) {
							originOrderBy.append(",");
						}
						continue;
					} else {
						// Raw text is taken from the comma-split input at the same position as the
						// parsed item.
						String originOrder = orderByArray[i];
						if (containsItemClassField) {
							String alias = allFieldMapAlias.get(propertyName);
							originOrder = alias + " " + ordering;
						}
						returnOrderBy.append(originOrder);
						originOrderBy.append(originOrder);
						if (i < orderInfos.size() - 1) {
							returnOrderBy.append(",");
							originOrderBy.append(",");
						}

					}
				}
			}
			// An empty string removes all ordering from the database query, so the complete
			// ordering is applied later in postHandle.
			if (containsItemClassField) {
				originOrderBys = originOrderBy.toString();
				return "";
			}
			return returnOrderBy.toString();
		} catch (Exception e) {
			// On a parse failure the original ordering is returned unchanged.
			logger.error("parase order by fields error",e);
		}
		return orderBys;
	}

	@Override
	public DataSet postHandle(DataSet dataSet) {
		ORMHint hint = getParam().getHint();
		if (!ORMConfig.ITEMCLASS_SUPPORT.getBoolean(RequestContext.get().getTenantId())
				&& (hint.getEnableItemclassQuery() == null || !hint.getEnableItemclassQuery()) ) {
			return dataSet;
		}
		if (needPostHandle) {
			rebuildFields(dataSet);
			ItemClassDataSet itemClassDataSet = new ItemClassDataSet(dataSet, origionFields, entityType,
					itemClassMapType, itemClassTypes, itemClassFieldsAliasMapItemClass, itemClassFieldsAliasMapProperty,
					addFieldNameMapAlias);
			if (originOrderBys != null && originOrderBys.trim().length() > 0) {
				return itemClassDataSet.orderBy(originOrderBys.split(","));
			}
			return itemClassDataSet;
		}
		return dataSet;
	}

	/**
	 * 尝试拼接上所有的父属性，检查是否为群属性
	 */
	private boolean isItemClassField(List<String> propertyFields,String fieldExpr,String alias,Map<String,String> fieldMapItemClass,List<String> origionFieldList) throws Exception {
		if(fieldExpr==null) {
			return false;
		}
		fieldExpr=fieldExpr.trim();
		if(fieldExpr.length()==0 || "*".equals(fieldExpr)||fieldExpr.endsWith(".*")) {
			return false;
		}
	    String[] nameAndAlias = fieldExpr.split(" ");
		int index1 = nameAndAlias[0].lastIndexOf(".");
    	if(index1 == -1){
    		return false;
    	}
		return isItemClass(propertyFields, nameAndAlias[0], index1, fieldExpr, alias, fieldMapItemClass,origionFieldList);
	}
	
	/**
	 * Checks every non-null top-level filter and each nested filter returned by getNests(true).
	 */
	private boolean isQFilterField(String origionField,String entityName) {
		QFilter[] filters = getParam().getFilters();
		if (filters != null && filters.length>0) {
			for (QFilter filter : filters) {
				if (filter != null) {
					if (fielMatchQfilter(filter, entityName, origionField)) {
						return true;
					}
					List<QFilter.QFilterNest> nests = filter.getNests(true);
					for (QFilter.QFilterNest nest : nests) {
						QFilter nestFilter = nest.getFilter();
						if (nestFilter != null && fielMatchQfilter(nestFilter, entityName, origionField)) {
							return true;
						}
					}
				}

			}
		}
		return false;
	}
	
	/**
	 * 
	 * @param property like org,a.b.c
	 */
	private List<String> getPropertyWithoutFunction(String property,String entityName){
		List<PropertyField> propertyFields = SelectFields.parseFrom(property).createPropertyFields(entityName);
		PropertyField field = propertyFields.get(0);
		return field.getPropertySegExpress().getFullPropertyNames();
	}
	
	@SuppressWarnings("rawtypes")
	private boolean isItemClass(List<String> propertyFields,String name,int index1,String fieldExpr,String alias,Map<String,String> fieldMapItemClass,List<String> origionFieldList) throws Exception {
		String newName=name;
    	if(name.startsWith(getParam().getEntityName() + ".")) {
    		newName = name.substring((getParam().getEntityName() + ".").length());
    		index1 = newName.lastIndexOf(".");
        	if(index1 == -1){
        		return false;
        	}
    	}else {
    		newName=name;
    	}
		String fullName =newName;
		do{
			newName= newName.substring(0, index1);
			int index2 = newName.lastIndexOf(".");
			IDataEntityType entityType=getEntityType(newName,index2);
			DataEntityPropertyCollection properties = entityType.getProperties();
			IDataEntityProperty property=null;
			if(index2 == -1){
				property =  properties.get(newName);
			}else{
				property =  properties.get(newName.substring( index2 + 1));
			}
			if(property!=null && "kd.bos.entity.property.ItemClassProp".equals(property.getClass().getName())) {
				Set<String> distinctProperties = new HashSet<>(propertyFields);
				// A lone "x.id" on item class x is read from the joined table, so it needs no
				// post-processing.
				if (name.endsWith(".id") && name.equals(newName + ".id") && distinctProperties.size() == 1) {
					//单独的a.b.id 物理上读a.b关联表上的id,不需要后续处理
					return false;
				}
				if(itemClassPropCls==null) {
					itemClassPropCls = Class.forName("kd.bos.entity.property.ItemClassProp");
					getTypePropNameMethod = itemClassPropCls.getDeclaredMethod("getTypePropName");
				}
				// Reuses a type path recorded earlier under this item-class path; otherwise
				// getFullItemClassTypeName resolves and records it.
				String typeName=itemClassMapType.get(newName);
				IDataEntityProperty typeProperty;
				if(typeName==null) {
					Tuple<IDataEntityProperty, String> fullItemClassTypeName = getFullItemClassTypeName(newName, properties, property);
					typeName = fullItemClassTypeName.item2;
					typeProperty = fullItemClassTypeName.item1;
				}else{
					int prefixDot =typeName.lastIndexOf(".");
					if(prefixDot==-1) {
						typeProperty= properties.get(typeName);
					}else {
						typeProperty= properties.get(typeName.substring(prefixDot + 1));
					}
				}
				String entityName = getParam().getEntityName();
				String newAlias = alias.replaceFirst(entityName + "\\.", ""); 
				// Example: fullName "group.name", newName "group", alias "gname" gives "gname" ->
				// "group", the path "group.name" and the property "name as gname".
				itemClassFieldsAliasMapItemClass.put(newAlias, newName);
				itemClassFields.add(name.replaceFirst(entityName + "\\.", ""));
				itemClassFieldsAliasMapProperty.put(newAlias
						,fullName.substring((newName+".").length())+" as "+newAlias);
				if(itemClassTypePropCls==null) {
					itemClassTypePropCls = Class.forName("kd.bos.entity.property.ItemClassTypeProp");
					getItemTypesMethod = itemClassTypePropCls.getDeclaredMethod("getItemTypes");
				}
				// The item types of a type property are loaded once and resolved to entity types
				// through the shared cache.
				if(!itemClassTypes.containsKey(typeName)) {
					Map<String,DynamicObjectType> types=(Map<String,DynamicObjectType>)getItemTypesMethod.invoke(typeProperty);
					Map<String, IDataEntityType> realTypes=new HashMap<>(2);
					for (Iterator<String> iterator = types.keySet().iterator(); iterator.hasNext();) {
						String basedataName = iterator.next();
						IDataEntityType dataEntityType = ORMConfiguration.innerGetDataEntityType(basedataName, entityTypeCache);
						realTypes.put(basedataName, dataEntityType);
					}
					itemClassTypes.put(typeName, realTypes);
				}
				fieldMapItemClass.put(fieldExpr, newName);
				// With primary keys selected, "group.id" is added as "id as group.id"; for
				// fullName "group.unit.name" the remainder "unit.name" also yields "group.unit.id"
				// read as "unit.id".
				if(getParam().isShouldSelectPK()) {
					String key = newName + ".id";
					if (!origionFieldList.contains(key)) {
						origionFieldList.add(key);
					}
					itemClassFieldsAliasMapItemClass.put(key, newName);
					itemClassFieldsAliasMapProperty.put(key, "id as " + key);

					String baseDataProperty = fullName.substring((newName + ".").length());
					int index3 = baseDataProperty.lastIndexOf(".");
					if (index3 != -1) {
						baseDataProperty = baseDataProperty.substring(0, index3) + ".id";
						key = newName + "." + baseDataProperty;
						itemClassFieldsAliasMapItemClass.put(key, newName);
						itemClassFieldsAliasMapProperty.put(key, baseDataProperty + " as " + key);
						if (!origionFieldList.contains(key)) {
							origionFieldList.add(key);
						}
					}

				}
				return true;
			}
			// Moves to the next shorter prefix; the loop stops when no dot is left.
			index1 = newName.lastIndexOf(".");
		}while(index1 != -1);
		return false;
	}
	
	/**
	 * A path without a dot belongs to the root entity; otherwise the parent path is prefixed with
	 * the entity name, resolved, and cached under its unprefixed form.
	 */
	private IDataEntityType getEntityType(String newName,int index2) {
		if(index2==-1) {
			return entityType;
		}
		String fullObj=newName.substring(0, index2);
		if(fullObjTypeCache.containsKey(fullObj)) {
			return fullObjTypeCache.get(fullObj);
		}
		String origionFullObj=fullObj;
		if(!origionFullObj.startsWith(getParam().getEntityName() + ".")) {
			origionFullObj=getParam().getEntityName() + "." + origionFullObj;
		}
		IDataEntityType dataEntityType = ORMConfiguration.innerGetDataEntityType(origionFullObj, entityTypeCache);
		fullObjTypeCache.put(fullObj, dataEntityType);
		return dataEntityType;
		
	}
	
	/**
	 * Maps are only created when absent and never cleared, so entries persist across repeated
	 * calls on the same instance.
	 */
	private void initMap() {
		if(itemClassMapType==null) {
			itemClassMapType=new HashMap<>(8);
		}
		if(itemClassFieldsAliasMapItemClass==null) {
			itemClassFieldsAliasMapItemClass=new HashMap<>(8);
		}
		if(itemClassTypes==null) {
			itemClassTypes=new HashMap<>(8);
		}
		if(itemClassFieldsAliasMapProperty==null) {
			itemClassFieldsAliasMapProperty=new HashMap<>(8);
		}
		if(itemClassFields==null) {
			itemClassFields=new HashSet<>(8);
		}
	}
	
	 /**
	  * Only with primary keys selected: every result column alias ending in ".id" that matches no
	  * entry's last token (entity prefix removed, case ignored) is appended. Example: entries
	  * ["name as name"] and a column "group.id" add "group.id". Returns the appended aliases.
	  */
	 private Set<String> rebuildFields(DataSet dataSet) {
        Set<String> ids = new HashSet<>(2);
        if(getParam().isShouldSelectPK()){
            List<String> fields = new ArrayList<>(Arrays.asList(origionFields));
            boolean needRebuildOrigionFields = false;
            Field[] rowMetaFields = dataSet.getRowMeta().getFields();
            for (Field field : rowMetaFields) {
				String fieldAlias = field.getAlias();
				if (fieldAlias.endsWith(".id")) {
					boolean exists = false;
					for (String tempField : fields) {
						String[] fieldAndAlias = tempField.split(" ");
						tempField = fieldAndAlias[fieldAndAlias.length - 1];
						if (tempField.startsWith(getParam().getEntityName() + ".")) {
							tempField = tempField.substring((getParam().getEntityName() + ".").length());
						}
						if (tempField.equalsIgnoreCase(fieldAlias)) {
							exists = true;
							break;
						}
					}
					if (!exists) {
						fields.add(fieldAlias);
						ids.add(fieldAlias);
						needRebuildOrigionFields = true;
					}
				}
			}
			if(needRebuildOrigionFields){
			    origionFields = fields.toArray(new String[fields.size()]);
            }
        }
        return ids;
    }
	
	/**
	 * Matches when the field equals a filter property or starts with its parent path, e.g. a
	 * filter on "group.id" matches field "group.name". The filter property is lower-cased with the
	 * English locale first.
	 */
	private boolean fielMatchQfilter(QFilter filter,String entityName,String field) {
		if(isItemclassQFilter(filter)){
			String property = filter.getProperty().trim().toLowerCase(Locale.ENGLISH);
			List<String> properties = getPropertyWithoutFunction(property,entityName);
			for (String propertyWithoutFunction : properties) {
				if(field.equals(propertyWithoutFunction)) {
					return true;
				}
				int index = propertyWithoutFunction.lastIndexOf(".");
				if(index != -1){
					propertyWithoutFunction = propertyWithoutFunction.substring(0,index);
					if(field.startsWith(propertyWithoutFunction)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	private boolean isItemclassQFilter(QFilter filter) {
		Object originValue = filter.getOriginValue();
		if(originValue instanceof MultiBaseDataFilterValue){
			return true;
		}
		return false;
	}
	
	/**
	 * Looks up the type property name in the item class's own properties, then in each enclosing
	 * type via properties.getParent().getParent(), counting levels in splitCount. Example: newName
	 * "entry.group" with the type found one level up gives "grouptype"; found directly gives
	 * "entry.grouptype". A clash with an existing select alias adds a "_count" suffix to the
	 * chosen alias.
	 */
	private Tuple<IDataEntityProperty,String> getFullItemClassTypeName(String newName, DataEntityPropertyCollection properties,
			IDataEntityProperty property) throws Exception {
		String typeName = (String) getTypePropNameMethod.invoke(property);
		List<String> splitFullObjName = splitFullObjName(newName);
		IDataEntityProperty typeProperty;
		int splitCount = 0; // 需要从父类型中拿属性，所以需要知道join几次
		while (true) {
			typeProperty = properties.get(typeName);
			if (typeProperty != null) {
				break;
			} else {
				IDataEntityType parent = properties.getParent().getParent();
				splitCount++;
				// When no enclosing type exists, the loop stops with typeProperty null and
				// splitCount already counting that level.
				if (parent == null) {
					// 父类也没有
					break;
				}
				properties = parent.getProperties();
			}
		}
		typeName = joinTypeName(splitFullObjName, typeName, splitCount);
		if (allFieldMapAlias.containsValue(newName)) {
			String newAlias = newName + "_" + (count++);
			itemClassMapType.put(newAlias, typeName);
			addFieldNameMapAlias.put(newName, newAlias);
		} else {
			itemClassMapType.put(newName, typeName);
			addFieldNameMapAlias.put(newName, newName);
		}
		if (allFieldMapAlias.containsValue(typeName)) {
			String newAlias = typeName + "_" + (count++);
			addFieldNameMapAlias.put(typeName, newAlias);
		} else {
			addFieldNameMapAlias.put(typeName, typeName);
		}
		return Tuple.create(typeProperty, typeName);
	}

	/**
	 * Keeps the first size-joinCount prefix segments, e.g. ["a","b"] with joinCount 1 and "t"
	 * gives "a.t"; an empty prefix list returns typeName alone.
	 */
	private String joinTypeName(List<String> splitFullObjName, String typeName, int joinCount) {
		if (splitFullObjName.size() == 0) {
			return typeName;
		} else {
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < splitFullObjName.size() - joinCount; i++) {
				builder.append(splitFullObjName.get(i)).append(".");
			}
			builder.append(typeName);
			return builder.toString();
		}
	}

	/**
	 * Returns every segment but the last: "a.b.c" gives ["a","b"] and "a" gives an empty list.
	 */
	private List<String> splitFullObjName(String newName) {
		List<String> splitFullObjName = new ArrayList<>(2);
		String[] split = newName.split("\\.");
		if (split.length > 1) {
			for (int i = 0; i < split.length - 1; i++) {
				splitFullObjName.add(split[i]);
			}
		}
		return splitFullObjName;
	}
}
