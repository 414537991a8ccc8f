/*
 * Holds a select expression as an ordered list of segments, each either literal SQL text or a
 * property path relative to a root object. Property paths are resolved through fieldMap, keyed by
 * the lowercased full name including the root object, to PropertyField instances that render each
 * reference. Rendering walks the segments in order, copying text and substituting each property's
 * select SQL, so fieldMap must be filled for every property before toString(root, ctx) is called.
 * A single property segment with nothing else is treated as a plain property, not an expression.
 */
package kd.bos.orm.query.multi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.sql.tree.Literal;
import kd.bos.bundle.BosRes;
import kd.bos.orm.query.QContext;

public class PropertySegExpress {

	private static class Seg{
		boolean isProperty;
		String value;

		Seg(String value, boolean isProperty) {
			super();
			this.value = value;
			this.isProperty = isProperty;
		}

		@Override
		public String toString() {
			return value;
		}
		
	}

	/**
	 * Segment order is the order of the SQL text; values of property segments can be rewritten by
	 * replaceWhenOneProperty.
	 */
	private List<Seg> segs = new ArrayList<>(50);

	/**
	 * Running character totals of text and property segments, used only as StringBuilder capacity
	 * hints.
	 */
	private int s_len = 0;
	private int p_len = 0;
	
	private Map<String, PropertyField> fieldMap = new HashMap<>();
	private Literal literal;

	public void setLiteral(Literal l){
		literal = l;
	}

	public Literal getLiteral(){
		return literal;
	}
	
	public PropertySegExpress appendString(String s){
		s_len += s.length();
		segs.add(new Seg(s,false));
		return this;
	}
	
	public PropertySegExpress appendProperty(String fullPropertyName){
		p_len += fullPropertyName.length();
		segs.add(new Seg(fullPropertyName,true));
		return this;
	}
	
	/**
	 * Duplicates differing only in case collapse to one entry, keeping the spelling of the last
	 * occurrence; the result order follows the HashMap, not the expression.
	 */
	public List<String> getFullPropertyNames(){
		Map<String,String> map = new HashMap<>(p_len);
		for(Seg seg : segs){
			if (seg.isProperty){
				map.put(seg.value.toLowerCase(), seg.value);
			}
		}
		return new ArrayList<>(map.values());
	}

	public List<String> getFullStringNames(){
		List<String> list = new ArrayList<>(10);
		for(Seg seg : segs){
			if (!seg.isProperty){
				list.add(seg.value);
			}
		}
		return list;
	}
	public void putFieldMap(String fullObjPropertyName, PropertyField pf){
		fieldMap.put(fullObjPropertyName.toLowerCase(), pf);
	}
	
	public PropertyField getFieldMap(String fullObjPropertyName){
		return fieldMap.get(fullObjPropertyName.toLowerCase());
	}

	public Collection<PropertyField> getPropertyFields(){
		return fieldMap.values();
	}
	
	/**
	 * 仅为单字段时返回该字段
	 * @return
	 */
	public PropertyField getPropertyField(){
		if (!isProperty()){
			throw new IllegalStateException(BosRes.get("bos-ormengine", "PropertySegExpress_0", "Expr is error.", new Object[0]));
		}
		return fieldMap.values().iterator().next();
	}
	
	/**
	 * 使用PropertyField替换仅仅为一个property的情况
	 * @param pf PropertyField
	 */
	public void replaceWhenOneProperty(PropertyField pf){
		fieldMap.clear();
		String fullObjPropertyName = pf.getFullName();
		String fullPropertyName = pf.getParentFullName();
		putFieldMap(fullObjPropertyName, pf);
		for(Seg seg : segs){
			if (seg.isProperty){
				seg.value = fullPropertyName;
			}
		}
	}

	public boolean isEmpty() {
		return segs.isEmpty();
	}
	
	/**
	 * 是否仅仅是 property 字段
	 * @return
	 */
	public boolean isProperty(){
		return !isExpress();
	}
	
	/**
	 * 是否是表达式
	 * @return
	 */
	public boolean isExpress(){
		int size = segs.size();
		if (size == 0){
			return true;
		} else 	if (size == 1){
			return !segs.get(0).isProperty;
		} else {
			return true;
		}
	}
	
	/**
	 * Property segments are passed to propertyTrans as stored, without a root prefix; an
	 * unresolved property aborts with an error carrying the expression text.
	 */
	public String toSingleTableString(boolean alias, Function<String,PropertyField> propertyTrans){
		StringBuilder s = new StringBuilder(s_len + p_len);
		for(Seg seg : segs){
			if (seg.isProperty){
				String fullPropertyName = seg.value;
				PropertyField pf = propertyTrans.apply(fullPropertyName);
				if (pf == null){
					throw new RuntimeException(BosRes.get("bos-ormengine", "PropertySegExpress_1", "The expr is error,only can choose one object's property:{0}", new Object[] {toString()}));
				}
				s.append(pf.toSingleTableSelectField(false, propertyTrans));
			} else {
				s.append(seg.value);
			}
		}
		return s.toString();
	}
	
	public String toString(String rootObjName, QContext ctx){
		return toString(rootObjName,ctx,false);
	}
	
	/**
	 * Each property is rendered without alias; ignoreGL is passed through so the caller controls
	 * whether multi-language fallbacks are expanded.
	 */
	public String toString(String rootObjName, QContext ctx, boolean ignoreGL){
		StringBuilder s = new StringBuilder(s_len + p_len);
		for(Seg seg : segs){
			if (seg.isProperty){
				String fullPropertyName = rootObjName + "." + seg.value;
				PropertyField pf = fieldMap.get(fullPropertyName.toLowerCase());
				if (pf == null){
					throw new RuntimeException(BosRes.get("bos-ormengine", "PropertySegExpress_1", "The expr is error,only can choose one object's property:{0}", new Object[] {toString()}));
				}
				s.append(pf.toSelectField(false, ctx, ignoreGL));
			} else {
				s.append(seg.value);
			}
		}
		return s.toString();
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder(s_len + p_len);
		for(Seg seg : segs){
			s.append(seg.value);
		}
		return s.toString();
	}

	
	/**
	 * Recognises "case when ..." as the first two text segments, or "case <property> when ..."
	 * with a property segment between them; matching ignores case and surrounding spaces.
	 */
	public boolean isCaseWhenExpr(){
		return segs.size() > 2 && !segs.get(0).isProperty && segs.get(0).value.toLowerCase(Locale.ENGLISH).trim().equals("case") && !segs.get(1).isProperty && segs.get(1).value.toLowerCase(Locale.ENGLISH).trim().equals("when") ||
				segs.size() > 3 && !segs.get(0).isProperty && segs.get(0).value.toLowerCase(Locale.ENGLISH).trim().equals("case") && !segs.get(2).isProperty && segs.get(2).value.toLowerCase(Locale.ENGLISH).trim().equals("when");
	}
	
	
	/**
	 * Reports the segment right after the first "then" text; with no "then" the result keeps a
	 * null value and isProperty false.
	 */
	public ThenFieldInfo getThenFieldInfo(){
		ThenFieldInfo fieldInfo = new ThenFieldInfo();
		for (int i = 0; i < segs.size(); i++) {
			if(segs.get(i).value.toLowerCase(Locale.ENGLISH).trim().equals("then")){
				fieldInfo.fieldValue =  segs.get(i+1).value;
				fieldInfo.isProperty =  segs.get(i+1).isProperty;
				break;
			}
		}
		return fieldInfo;
	}

	static class ThenFieldInfo {
		String fieldValue;
		boolean isProperty;
	}
}
