/*
 * Rewrites full-text query filters into the form the SQL layer executes, as a Function applied to
 * each QFilter. Filters using ftlike or match, or carrying a contains hint, are converted through
 * QMatches; the resulting property, comparison, value and nested conditions are copied into the
 * original filter, which is returned mutated rather than replaced. Other filters pass through
 * unchanged.
 */
package kd.bos.orm.query.multi;

import java.util.List;
import java.util.function.Function;

import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.query.fulltext.QMatches;
import kd.bos.orm.query.oql.g.expr.SelectFields;

public class QFilterFtlikeTransFunction implements Function<QFilter, QFilter> {

	private String rootObjName;
	private QContext ctx;

	public QFilterFtlikeTransFunction(String rootObjName, QContext ctx) {
		this.ctx = ctx;
		this.rootObjName = rootObjName;
	}

	/**
	 * 查询条件转全文检索需要的条件
	 */
	@Override
	public QFilter apply(QFilter filter) {
		String cp = filter.getCP();
		if (!"ftlike".equals(cp) && !"match".equals(cp) && !ORMUtil.isContains(filter.getQFilterHint())) {
			return filter;
		}
		// A contains-hint filter whose property parses into an expression is left as is; the
		// property "1" is exempt from this check.
		if(ORMUtil.isContains(filter.getQFilterHint()) && !"1".equals(filter.getProperty()) && containsExpr(filter.getProperty())){
			return filter;
		}
		QParameter qParameter = QMatches.toQParameter(ctx, rootObjName, new Object(), filter);
		QFilter newQFilter = qParameter.getMatchTransferQFilter();

		// 标识为当前的QFilterHoldable对象屏蔽为没有组合条件
		filter.maskCurrent();
		// A fuzzy result keeps its original value and hint; otherwise the converted value is taken
		// and the hint is not copied.
		if(ORMUtil.isFuzzyQuery(newQFilter.getQFilterHint())) {
		    filter.__setProperty(newQFilter.getProperty());
		    filter.__setCP(newQFilter.getCP());
		    filter.__setValue(newQFilter.getOriginValue());
		    filter.setQFilterHint(newQFilter.getQFilterHint());
		}else{
			filter.__setProperty(newQFilter.getProperty());
			filter.__setCP(newQFilter.getCP());
			filter.__setValue(newQFilter.getValue());
		}
		

		// 获取转化的全文检索的嵌套条件，并进行返回
		List<QFilter.QFilterNest> nests = newQFilter.getNests(false);
		// Nested conditions of the converted filter are attached with their own and/or join.
		for (QFilter.QFilterNest nest : nests) {
			if (nest.isAnd()) {
				filter.and(nest.getFilter());
			} else {
				filter.or(nest.getFilter());
			}
		}

		return filter;
	}
	
	private boolean containsExpr(String property){
		// Parses the property string as a select list relative to the root object and reports
		// whether any item is a multi-segment expression.
		List<PropertyField> propertyFields = SelectFields.parseFrom(property).createPropertyFields(rootObjName);
		for (PropertyField propertyField : propertyFields) {
			if(propertyField.getPropertySegExpress().isExpress()){
				return true;
			}
		}
		return false;
	}

}
