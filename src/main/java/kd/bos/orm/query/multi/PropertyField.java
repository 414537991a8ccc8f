/*
 * Models one column of an ORM select list: a property path with an optional alias, parsed from
 * text such as "a.b.name as x" and later bound to entity metadata, a column name and an entity
 * alias by setters. When the field wraps a PropertySegExpress with more than one segment, the SQL
 * is produced by that expression, which calls back into each referenced PropertyField. For
 * multi-language properties, toSelectField0 wraps the localized column in a CASE that falls back
 * to the matching column on the parent entity, with encrypted and privacy variants. The GL flags
 * and encrypted constants are computed lazily and cached, so metadata must be set before they are
 * first read.
 */
package kd.bos.orm.query.multi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import kd.bos.bundle.BosRes;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.EntityItemProperty;
import kd.bos.orm.query.QContext;
import kd.bos.orm.sequence.DBType;

public class PropertyField {
	
	/**
	 * 创建一个null作为字段的标识
	 */
	public static final String as_null_field = "__NULL_FIELD";
	
	/**
	 * Everything before the last dot of the property path, lowercased; init turns null into "" so
	 * later code can call length() on it.
	 */
	private String fullObjectName;//会进行小写转换
	private String name;
	/**
	 * Physical column name; setField rejects null and empty values.
	 */
	private String field;
	private String alias;
	
	private PropertySegExpress propertySegExpress;
	
	private boolean multiLangProperty;
	
	/**
	 * Lazily filled cache for isGLField; null means not yet computed.
	 */
	private AtomicBoolean glField = null;
	
	/**
	 * 是否使用全球语言(或者单语)。
	 */
	private AtomicBoolean onlyGlLang;

	// 以下属性主在内部使用
	private String entityAlias;
	private IDataEntityType entityType;// 实体的Type
	private IDataEntityProperty peropertyType;// 字段的type
	private EntityItemProperty propertyItem;// 属性

	/**
	 * Splits at the first space into path and alias, drops a leading "as ", then splits the path
	 * at its last dot. Example: "A.B.name as x" gives name "name", fullObjectName "a.b" and alias
	 * "x"; "A.B.name" gives alias "a.b.name".
	 */
	public PropertyField(String peropertyExpress){
		peropertyExpress = peropertyExpress.trim();
		int i = peropertyExpress.indexOf(' ');
		if (i == -1){
			name = peropertyExpress;
		} else {
			name = peropertyExpress.substring(0,i);
			alias = peropertyExpress.substring(i+1).trim();
			if (alias.toLowerCase(Locale.ENGLISH).startsWith("as ")) {
				alias = alias.substring(3).trim();
			}
		}
		i = name.lastIndexOf('.');
		if (i != -1){
			fullObjectName = name.substring(0, i).toLowerCase();
			name = name.substring(i+1);
		}
		init();
	}
	
	public PropertyField(String fullObjectName, String name, String alias){
		this.fullObjectName = (fullObjectName == null?null:fullObjectName.toLowerCase());
		this.name = name;
		this.alias = alias;
		init();
	}
	
	/**
	 * Without an explicit alias the alias becomes the full dotted path, so every field ends up
	 * with a non-empty alias when name is non-empty.
	 */
	private void init(){
		if (fullObjectName == null){
			fullObjectName = "";
		}
		if (alias == null || alias.length() == 0){
			alias = name;
			if (fullObjectName.length() > 0){
				alias = fullObjectName + '.' + alias;
			}
		}
	}
	
	public String getFullObjectName() {
		return fullObjectName;
	}

	public void setFullObjectName(String fullObjectName) {
		this.fullObjectName = (fullObjectName == null?null:fullObjectName.toLowerCase());
	}

	/**
	 * 完整的名称，包括objectName.name
	 * @return
	 */
	public String getFullName(){
		if (fullObjectName != null && fullObjectName.length() > 0){
			StringBuilder sb = new StringBuilder(fullObjectName.length() + name.length() + 1);
			return sb.append(fullObjectName).append('.').append(name).toString();
		} else {
			return name;
		}
	}
	
	/**
	 * 父对象的完整对象名（去掉第一段对象名）
	 * @return
	 */
	public String getParentFullObjectName(){
		if (fullObjectName != null && fullObjectName.length() > 0){
			int i = fullObjectName.indexOf('.');
			if (i != -1){
				return fullObjectName.substring(i+1);
			}
		}
		return fullObjectName;
	}
	
	/**
	 * 是否能不用关联主表
	 */
	public boolean canIgnoreJoinMainTable() {
		if (multiLangProperty) {
			return !isGLField();
		} else {
			return false;
		}
	}
	
	/**
	 * 父对象的完整名称，包括objectName.name
	 * @return
	 */
	public String getParentFullName(){
		if (fullObjectName != null && fullObjectName.length() > 0){
			int i = fullObjectName.indexOf('.');
			if (i != -1){
				return fullObjectName.substring(i+1)+'.'+name;
			}
		}
		return name;
	}

	public String getName() {
		return name;
	}

	public void setField(String field) {
		if (field != null && field.length() != 0){
			this.field = field;
		} else {
			throw new IllegalArgumentException(BosRes.get("bos-ormengine", "PropertyField_0", "{0}The field must be not null.", new Object[] {this.name}));
		}
	}

	public String getField() {
		return field;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getEntityAlias() {
		return entityAlias;
	}

	public void setEntityAlias(String entityAlias) {
		this.entityAlias = entityAlias;
	}
	
	public IDataEntityProperty getPeropertyType() {
		return peropertyType;
	}

	public void setPeropertyType(IDataEntityProperty peropertyType) {
		this.peropertyType = peropertyType;
	}

	public IDataEntityType getEntityType() {
		return entityType;
	}

	public void setEntityType(IDataEntityType entityType) {
		this.entityType = entityType;
	}
	
	/**
	 * Compares name and object path case-insensitively; the alias is ignored.
	 */
	public boolean isSameWith(PropertyField sf){
		if (sf.name.equalsIgnoreCase(name)
			&& sf.fullObjectName.equalsIgnoreCase(fullObjectName)){
			return true;
		}
		return false;
	}
	
	/**
	 * Resolves plain properties by name through propertyTrans and uses the resolved field's
	 * column, with no table prefix; expressions delegate to PropertySegExpress, which calls back
	 * here for each property segment with alias false.
	 */
	public String toSingleTableSelectField(boolean alias, Function<String,PropertyField> propertyTrans){
		if (isExpress()){
			if (alias){
				return new StringBuilder()
				.append(propertySegExpress.toSingleTableString(alias, propertyTrans))
				.append(' ')
				.append('\"')
				.append(this.alias)
				.append('\"').toString();
			} else {
				return propertySegExpress.toSingleTableString(alias, propertyTrans);
			}
		} else {
			PropertyField pf = propertyTrans.apply(name);
			if (alias){
				return new StringBuilder().append(pf.field)
				.append(' ')
				.append('\"')
				.append(this.alias)
				.append('\"')
				.toString();
			} else {
				return pf.field;
			}
		}
	}
	
	public String toSelectField(boolean alias, QContext ctx){
		return toSelectField(alias, ctx,false);
	}
	
	/**
	 * SQL 生成别名时过长时直接使用不重名的别名
	 * 
	 * @param alias
	 * @param newWhenSame true表示直接不重名的别名.
	 * @param ctx
	 * @return
	 */
	public String toSelectField(boolean alias, boolean newWhenSame, QContext ctx){
		
		return toSelectField0(alias, ctx, false, newWhenSame);
	}
	
	public String toSelectField(boolean alias, QContext ctx, boolean ignoreGL){
		
		return toSelectField0(alias,ctx,ignoreGL,false);
	}
	
	/**
	 * Builds the SQL select item in three stages: a NULL sentinel short-cut, the base column or
	 * expression text, then an optional multi-language CASE wrapper, with the alias appended last.
	 */
	private String toSelectField0(boolean alias, QContext ctx, boolean ignoreGL, boolean newWhenSame){
		//单独处理as null 字段
		if (as_null_field.equals(field)) {
            if (alias) {
                return "NULL " + genShortAlias(name, newWhenSame);
            } else {
                return "NULL";
            }
        }
		StringBuilder selectField = new StringBuilder(64);
		//NP或者字段转换
		if (isExpress()){
			// An expression's property segments are stored relative to the root object, so the
			// first path segment ("a" for "a.b") is passed as the root for the expression to
			// resolve against.
			int i = fullObjectName.indexOf('.');
			String rootObjName = null;
			if (i == -1){
				rootObjName = fullObjectName;
			} else {
				rootObjName = fullObjectName.substring(0, i);
			}
			selectField.append(propertySegExpress.toString(rootObjName, ctx, ignoreGL));
		} else {
			selectField
			.append(ctx.getSimpleEntityAlias(entityAlias))
			.append('.')
			.append(field);
			IDataEntityProperty peropertyType = this.peropertyType;
			// Privacy takes precedence: a property with a non-zero privacy type reads the "_pr"
			// column even when it is also flagged as encrypted.
			if(peropertyType instanceof ISimpleProperty
					&& ((ISimpleProperty)peropertyType).getPrivacyType() != 0){
				selectField.append("_pr");
			} else if(peropertyType instanceof ISimpleProperty
					&& ((ISimpleProperty)peropertyType).isEncrypt()) {
				selectField.append("_enp");
			}
		}
		// The fallback column lives on the entity aliased by fullObjectName and is named after the
		// property's alias; ignoreGL lets callers, including expressions, suppress this wrapper.
		if (multiLangProperty && !ignoreGL && isGLField()){
			String parentEntityAlias = fullObjectName;
			String
			glField = ctx.getSimpleEntityAlias(parentEntityAlias)
					  + '.' + peropertyType.getAlias();
			StringBuilder tempSb = new StringBuilder(128);
			boolean _isSimpleProp = peropertyType instanceof ISimpleProperty;
			// The stored column holds ciphertext, so empty and single-space values are matched by
			// comparing against their encrypted forms rather than against '' and ' '.
			// As for selectField, a privacy field reads its "_pr" column even when it is also encrypted.
			if(_isSimpleProp && ((ISimpleProperty)peropertyType).isEncrypt()
					&& ((ISimpleProperty)peropertyType).getPrivacyType() == 0){
				// 加密字段与空值、空格的加密结果比较
				glField = glField + "_enp";

				// When only the global-language text is wanted, the fallback column is selected
				// directly with no CASE.
				if (useGlLang()) {
					tempSb.append(glField);// to add _enp
				} else {
					// On Oracle with the tenant switch on, both sides are wrapped in TO_CHAR so
					// that all CASE branches yield strings.
					boolean needToChar = needToChar(ctx);
					if (needToChar) {
						// oracle字段为string转成数值时先转为string再去做判空
						tempSb.append("CASE WHEN ").append(selectField).append(" IS NULL THEN TO_CHAR(")
								.append(glField).append(") ").append("WHEN ")
								.append("TO_CHAR(").append(selectField).append(")").append(" = '").append(getEncryptedData("")).append("' THEN TO_CHAR(")
								.append(glField).append(") ").append("WHEN ")
								.append("TO_CHAR(").append(selectField).append(")").append(" = '").append(getEncryptedData(" ")).append("' THEN TO_CHAR(")
								.append(glField).append(") ").append("ELSE TO_CHAR(")
								.append(selectField).append(") END");
					} else {
						tempSb.append("CASE WHEN ").append(selectField).append(" IS NULL THEN ")
								.append(glField).append(" ").append("WHEN ")
								.append("TO_CHAR(").append(selectField).append(")").append(" = '").append(getEncryptedData("")).append("' THEN ")
								.append(glField).append(" ").append("WHEN ")
								.append("TO_CHAR(").append(selectField).append(")").append(" = '").append(getEncryptedData(" ")).append("' THEN ")
								.append(glField).append(" ").append("ELSE ")
								.append(selectField).append(" END");
					}
				}
			} else if(_isSimpleProp && ((ISimpleProperty)peropertyType).getPrivacyType() != 0){
				glField = glField + "_pr";

				if (useGlLang()) {
					tempSb.append(glField);// to add _pr
				} else {
					boolean needToChar = needToChar(ctx);
					if (needToChar) {
						// oracle字段为string转成数值时先转为string再去做判空
						tempSb.append("CASE WHEN ").append(selectField).append(" IS NULL THEN TO_CHAR(")
								.append(glField).append(") ").append("ELSE TO_CHAR(")
								.append(selectField).append(") END");
					} else {
						tempSb.append("CASE WHEN ").append(selectField).append(" IS NULL THEN ")
								.append(glField).append(" ").append("ELSE ")
								.append(selectField).append(" END");
					}
				}
			} else if(ORMConfiguration.useSingleLang() || useGlLang()){// 单语取自规则
				tempSb.append(glField);
			} else{
				boolean needToChar = needToChar(ctx);
				if (!needToChar) {
					tempSb.append("CASE WHEN ").append(selectField).append(" IS NULL THEN ").append(glField)
							.append(" WHEN ").append(selectField).append(" = '' THEN ").append(glField)
							.append(" WHEN ").append(selectField).append(" = ' ' THEN ").append(glField)
							.append(" ELSE ").append(selectField).append(" END");
				} else {
					// oracle字段为string转成数值时先转为string再去做判空
					tempSb.append("CASE WHEN ").append(selectField).append(" IS NULL THEN to_char(")
							.append(glField).append(") ").append("WHEN to_char(")
							.append(selectField).append(") = '' THEN to_char(")
							.append(glField).append(") ").append("WHEN to_char(")
							.append(selectField).append(") = ' ' THEN to_char(")
							.append(glField).append(") ").append("ELSE to_char(")
							.append(selectField).append(")").append(" END");
				}
			}
			// The CASE text replaces the base column, so the alias below is derived from the whole
			// expression.
			selectField = tempSb;
		}
		// The full select text is passed so that genShortAlias can fall back to it or hash it when
		// the alias is too long.
		if (alias){
			selectField.append(genShortAlias(selectField.toString(),newWhenSame));
		}
		return selectField.toString();
	}

	/**
	 * 是否是全球语系字段。
	 *
	 * @return
	 */
	public boolean isGLField() {
		if (this.glField != null) {
			return glField.get();
		}
		// Created with false before the lookup, so a negative result is cached too.
		glField = new AtomicBoolean();

		IDataEntityType mainDT = this.peropertyType.getParent().getParent();

		if (mainDT != null) {
			//主表
			ISimpleProperty mainProperty = (ISimpleProperty) mainDT.getProperties().get(this.name);
			if (mainProperty != null && !mainProperty.isDbIgnore() && !this.peropertyType.isDbIgnore()) {
				glField.set(true);
				return true;
			}
		}
		return false;
	}

	/**
	 * 是否使用全球语言字段。
	 *
	 * @return
	 */
	public boolean useGlLang() {
		if (this.onlyGlLang != null) {
			return onlyGlLang.get();
		}
		if (this.peropertyType == null || this.name == null) {
			return false;
		}
		onlyGlLang = new AtomicBoolean(false);
		if (this.peropertyType instanceof ILocaleProperty) {
			onlyGlLang.set(((ILocaleProperty) this.peropertyType).useGlangText());
		} else {
			if (this.peropertyType.getParent() == null) {
				// With no parent type the cached false is returned.
				return this.onlyGlLang.get();
			}
			IDataEntityType mainDT = this.peropertyType.getParent().getParent();
			if (mainDT != null) {
				//主表
				ISimpleProperty mainProperty = (ISimpleProperty) mainDT.getProperties().get(this.name);
				if (mainProperty instanceof ILocaleProperty) {
					onlyGlLang.set(((ILocaleProperty) mainProperty).useGlangText());
				}
			}
		}
		return onlyGlLang.get();
	}

	/**
	 * Shared by all instances; keys are the plain strings "" and " ", the values their encrypted
	 * forms as produced by the platform encrypter.
	 */
	private static Map<String, String> cachedEncryptData = new ConcurrentHashMap<>(2);

	/**
	 * Encryption runs at most once per key in the usual case; concurrent first calls may each
	 * encode and overwrite with their own result.
	 */
	private String getEncryptedData(String str) {
		if(cachedEncryptData.containsKey(str)) {
			return cachedEncryptData.get(str);
		}
		String v = EncrypterFactory.getEncrypter().encode(str);
		cachedEncryptData.put(str, v);
		return v;
	}

	/**
	 * Returns a quoted SQL alias that starts with a space: the real alias when it fits the
	 * configured maximum, else the select text itself when it is shorter and newWhenSame is false,
	 * else "_F_" plus the absolute hash of the select text.
	 */
	public String genShortAlias(String selectField,boolean newWhenSame) {
        // 别名过长时生成短别名
        int maxLength = ORMConfig.ALIAS_MAXLENGTH.getInt();
        if (this.alias.length() <= maxLength) {
            return " \"" + this.alias + '\"';
        }
        if (selectField.length() < maxLength && !newWhenSame) {
            return " \"" + selectField + '\"';
        }

        int h = selectField.hashCode();
        // Negating Integer.MIN_VALUE overflows back to a negative number, so it is mapped to 0 to
        // keep the alias free of a minus sign.
        if (h == Integer.MIN_VALUE) {
            h = 0;
        } else if (h < 0) {
            h = -h;
        }

        return " \"_F_" + h + '\"';
    }

	public boolean isMultiLangProperty() {
		return multiLangProperty;
	}

	public void setMultiLangProperty(boolean multiLangProperty) {
		this.multiLangProperty = multiLangProperty;
	}
	
	public EntityItemProperty getPropertyItem() {
		return propertyItem;
	}

	public void setPropertyItem(EntityItemProperty propertyItem) {
		this.propertyItem = propertyItem;
	}
	
	/**
	 * Inner fields are recognised only by an alias prefix of "INNER_", and the check is
	 * case-sensitive.
	 */
	public boolean isInnerField(){
		return (alias != null && alias.startsWith("INNER_"));
	}

	/**
	 * Only a segment list that is more than a single property reference counts; a missing
	 * expression means a plain property.
	 */
	public boolean isExpress() {
		return propertySegExpress != null && propertySegExpress.isExpress();
	}

	public PropertySegExpress getPropertySegExpress() {
		return propertySegExpress;
	}

	public void setPropertySegExpress(PropertySegExpress propertySegExpress) {
		this.propertySegExpress = propertySegExpress;
	}
	
	/**
	 * Text form of the property as written: the expression text, or the dotted path with the
	 * lowercased object prefix.
	 */
	public String getOriginalPropertyString(){
		StringBuilder s = new StringBuilder(128);
		if (isExpress()){
			s.append(propertySegExpress);
		} else {
			if (fullObjectName != null && fullObjectName.length() > 0){
				s.append(fullObjectName)
				.append('.');
			}
			s.append(name);
		}
		return s.toString();
	}
	
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder(getOriginalPropertyString());
		if (alias != null){
			s.append(' ')
			.append('\"')
			.append(alias)
			.append('\"');
		}
		return s.toString();
	}

	//oracle字段为string转成数值时先转为string再去做判空
	private boolean needToChar(QContext ctx) {
		boolean needToChar = false;
		IDataEntityType tempEntityType = ctx.getEntityItem(this.fullObjectName).entityType;
		String dbRouteKey = ORMUtil.getRouteKey(ctx.getORMHint(), tempEntityType);
		DBType dbType = ORMUtil.getDBType(dbRouteKey);
		if (dbType == DBType.Oracle && ORMConfig.GLFIELD_TOCHAR_ENABLE.getBoolean(RequestContext.get().getTenantId())) {
			needToChar = true;
		}
		return needToChar;
	}
}
