/*
 * Builds, copies, splits, serialises and renders filter trees. render walks the tree depth first:
 * renderNode picks constant, match, exists, column-to-column or value handling for the node, and
 * combine joins the nest texts. Every value goes into one parameter list in the same order as its
 * placeholder. Properties are resolved through QContext, which registers joins as it goes, and the
 * resolved fields are cached on the node in transient fields until the property or an expression
 * value changes. toString uses the same combine, so its grouping matches the SQL.
 */
package kd.bos.orm.query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.fulltext.QMatches;
import kd.bos.orm.query.multi.JoinTableInfo;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.oql.g.expr.SelectFields;
import kd.bos.orm.query.oql.g.expr.WhereQFilters;
import kd.bos.orm.sequence.DBType;

/**
 * A filter condition "property cp value" with nested conditions.
 * <p>
 * A filter is one node (property, compare operator, value, hint) plus an ordered list of nests,
 * each an AND or OR with a child filter (which may have nests of its own). The nests combine
 * from left to right: {@code a.and(b).or(c).and(d)} means {@code ((a AND b) OR c) AND d}. So
 * {@link #and(QFilter)} always restricts everything built so far, and {@link #addFirstNest}
 * binds a condition to the node itself before the other nests. {@link #toString()} prints this
 * with the parentheses SQL needs (see {@link #combine}).
 * <p>
 * The property is written relative to the root entity ("entry.material.name"; a leading root name
 * is tolerated) and may be an expression. The property "1" is the constant: ("1", "=", 1) is 1=1,
 * ("1", "!=", 1) is 1!=1. Compare operators are kept as given: =, !=, &lt;&gt;, &gt;, &gt;=, &lt;,
 * &lt;=, in, not in, like, not like, ilike, not ilike, is null, is not null, ftlike, match, exists,
 * not exists.
 */
public class QFilter implements Serializable {

	private static final long serialVersionUID = 5309460123987260937L;

	private static final String AND = "AND";

	private static final String OR = "OR";

	/**
	 * An ordinary condition. The join kinds change only how other code picks up the filter;
	 * rendering treats a property join like a column-to-column compare.
	 */
	private static final int JOIN_NONE = 0;
	/** built by {@link #join}: the node is the join relation, the AND nests are ON conditions */
	private static final int JOIN_PROPERTY = 1;
	/** built by {@link #joinSQL}: self-defined join SQL emitted after the JOINs */
	private static final int JOIN_SQL = 2;

	private String property;

	private String cp;

	/**
	 * value and originValue are always set together, by the constructors, __setValue and
	 * maskCurrent.
	 */
	private Object value;

	private Object originValue;

	private QFilterHint hint;

	private boolean expressValue;

	/**
	 * Nests and their filters may be null; combine, recombine and collectNests skip them.
	 */
	private List<QFilterNest> nests = new ArrayList<>(2);

	private int joinKind = JOIN_NONE;

	/**
	 * Lower-cased by the factories; null for ordinary filters.
	 */
	private String joinEntityPath;

	private QParameter selfDefinedQParameter;

	/**
	 * The fields this node's property and value were resolved to by the last render.
	 */
	private transient List<PropertyField> parsedPropertyFields;

	/**
	 * Transient like the list above, so a deserialised filter has no resolution until its next
	 * render.
	 */
	private transient PropertyField parsedProperty;

	private transient PropertyField parsedExpressValue;

	public QFilter(String property, String cp, Object value) {
		this(property, cp, value, (QFilterHint) null);
	}

	public QFilter(String property, String cp, Object value, QFilterHint hint) {
		// Null property or operator is refused; the value may be null.
		if (property == null) {
			throw new IllegalArgumentException("QFilter property must not be null.");
		}
		if (cp == null) {
			throw new IllegalArgumentException("QFilter compare operator must not be null.");
		}
		this.property = property;
		this.cp = cp;
		this.value = value;
		this.originValue = value;
		this.hint = hint;
	}

	/**
	 * @param expressValue true when the value is the text of a property expression (the right side
	 *                     is a column, e.g. {@code qty > entry.qty}) rather than a value
	 */
	public QFilter(String property, String cp, Object value, boolean expressValue) {
		// The flag is set after delegating, since the delegate constructor always leaves it false.
		this(property, cp, value, (QFilterHint) null);
		this.expressValue = expressValue;
	}

	/**
	 * A join filter: the relation "property cp joinProperty" between the root-side property and the
	 * joined entity's property. Extra ON conditions are added with {@link #and(QFilter)}.
	 *
	 * @param joinEntityPath the lower-case full object path (root first) of the joined entity
	 */
	public static QFilter join(String joinEntityPath, String property, String cp, String joinProperty) {
		// The joined entity's property goes in as an expression value, so it is resolved as a
		// column and not bound as a parameter.
		QFilter f = new QFilter(property, cp, joinProperty, true);
		f.joinKind = JOIN_PROPERTY;
		f.joinEntityPath = lower(joinEntityPath);
		return f;
	}

	/**
	 * A self-defined join: its SQL is emitted as written after the JOIN clauses of the query that
	 * contains the given object.
	 */
	public static QFilter joinSQL(String joinEntityPath, QParameter joinSQL) {
		// The node's own condition is written as 1=1; rendering uses the QParameter instead.
		QFilter f = new QFilter("1", "=", 1);
		f.joinKind = JOIN_SQL;
		f.joinEntityPath = lower(joinEntityPath);
		f.selfDefinedQParameter = joinSQL;
		return f;
	}

	private static String lower(String s) {
		return s == null ? null : s.toLowerCase();
	}

	/**
	 * Parses an OQL condition with ? placeholders, e.g. {@code "name = ? and (qty > 1 or id in (?,?))"}.
	 */
	public static QFilter of(String oqlWhere, Object... params) {
		// The params fill the ? placeholders in order.
		return WhereQFilters.parseFrom(oqlWhere).createQFilter(params);
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	public String getProperty() {
		return property;
	}

	public String getCP() {
		return cp;
	}

	/**
	 * The value as used in SQL: a string of a like or not like filter with a LikeHint/NotLikeHint
	 * comes escaped and with its wildcards (escaping of the base route's database).
	 */
	public Object getValue() {
		return withLikeHint(value);
	}

	private Object withLikeHint(Object v) {
		// Only String values get the hint's treatment; arrays and other values pass through
		// unchanged.
		if (v instanceof String && (hint instanceof LikeHint || hint instanceof NotLikeHint)) {
			return ORMUtil.transferAndAppendPercent(hint, (String) v, null);
		}
		return v;
	}

	/**
	 * The value as given.
	 */
	public Object getOriginValue() {
		return originValue;
	}

	public QFilterHint getQFilterHint() {
		return hint;
	}

	public void setQFilterHint(QFilterHint hint) {
		this.hint = hint;
	}

	public boolean isExpressValue() {
		return expressValue;
	}

	public boolean isJoinFilter() {
		return joinKind == JOIN_PROPERTY;
	}

	public boolean isJoinSQLFilter() {
		return joinKind == JOIN_SQL;
	}

	/**
	 * True for the ON filter of a metadata join property; no such filter is built, so false.
	 */
	public boolean isOnMetaJoinPropertyFilter() {
		return false;
	}

	/**
	 * The lower-case full object path of the joined entity (null for other filters).
	 */
	public String getJoinEntityPath() {
		return joinEntityPath;
	}

	public QParameter __getSelfDefinedQParameter() {
		return selfDefinedQParameter;
	}

	/**
	 * Appends an AND nest and returns this filter.
	 */
	public QFilter and(QFilter filter) {
		// Mutates and returns this, so chained calls build one node's nest list. The passed filter
		// is stored by reference, not copied.
		nests.add(new QFilterNest(filter, AND));
		return this;
	}

	/**
	 * Appends an OR nest and returns this filter.
	 */
	public QFilter or(QFilter filter) {
		nests.add(new QFilterNest(filter, OR));
		return this;
	}

	/**
	 * Inserts a nest before all other nests, so it combines with this node's own condition first.
	 *
	 * @param op "AND" or "OR"
	 */
	public void addFirstNest(QFilter filter, String op) {
		// op is stored as given. isAnd compares it with "AND" ignoring case, so any other text
		// acts as OR.
		nests.add(0, new QFilterNest(filter, op));
	}

	/**
	 * @param recursive false: the direct nests; true: every nest of the whole tree, each followed
	 *                  by the nests of its own filter
	 * @return a new list
	 */
	public List<QFilterNest> getNests(boolean recursive) {
		if (!recursive) {
			// A copy of the list, so callers cannot change this node's nests through it; the
			// nested filters themselves are shared.
			return new ArrayList<>(nests);
		}
		List<QFilterNest> list = new ArrayList<>();
		collectNests(list);
		return list;
	}

	/**
	 * Pre-order: each nest, then its filter's nests. Example: a.and(b.or(c)).and(d) gives [AND b,
	 * OR c, AND d].
	 */
	private void collectNests(List<QFilterNest> list) {
		for (QFilterNest nest : nests) {
			list.add(nest);
			if (nest != null && nest.filter != null) {
				nest.filter.collectNests(list);
			}
		}
	}

	/**
	 * Deep copy: this node and all nests.
	 */
	public QFilter copy() {
		return __copy(true);
	}

	/**
	 * @param withNests true: deep copy with all nests; false: this node only, without nests
	 */
	public QFilter __copy(boolean withNests) {
		// The hint and the value objects are shared with the copy, not cloned.
		QFilter f = new QFilter(property, cp, value, hint);
		f.originValue = originValue;
		f.expressValue = expressValue;
		f.joinKind = joinKind;
		f.joinEntityPath = joinEntityPath;
		f.selfDefinedQParameter = selfDefinedQParameter;
		// The list is new, but the PropertyField objects in it are shared.
		if (parsedPropertyFields != null) {
			f.parsedPropertyFields = new ArrayList<>(parsedPropertyFields);
		}
		f.parsedProperty = parsedProperty;
		f.parsedExpressValue = parsedExpressValue;
		if (withNests) {
			for (QFilterNest nest : nests) {
				if (nest == null) {
					// A null nest is kept, so positions match the original.
					f.nests.add(null);
				} else {
					f.nests.add(new QFilterNest(nest.filter == null ? null : nest.filter.__copy(true), nest.op));
				}
			}
		}
		return f;
	}

	public void __setProperty(String property) {
		this.property = property;
		// The cached resolution is dropped, so the next render resolves the new property afresh.
		clearParsed();
	}

	public void __setCP(String cp) {
		this.cp = cp;
	}

	/**
	 * Sets the value and the origin value.
	 */
	public void __setValue(Object value) {
		this.value = value;
		this.originValue = value;
		// Only an expression value is resolved, so only then is the cache cleared.
		if (expressValue) {
			clearParsed();
		}
	}

	/**
	 * Turns this node's own condition into the constant 1=1; the nests stay. A masked join filter
	 * is no longer a join filter.
	 */
	public void maskCurrent() {
		// The hint, the expression flag, the join kind and the custom SQL are cleared too, so the
		// node renders as a plain constant.
		this.property = "1";
		this.cp = "=";
		this.value = 1;
		this.originValue = 1;
		this.hint = null;
		this.expressValue = false;
		this.joinKind = JOIN_NONE;
		this.selfDefinedQParameter = null;
		clearParsed();
	}

	private void clearParsed() {
		parsedPropertyFields = null;
		parsedProperty = null;
		parsedExpressValue = null;
	}

	/**
	 * True for the constant 1=1 (as left by {@link #maskCurrent()}).
	 */
	boolean isOneEqualsOne() {
		return !expressValue && ORMUtil.isOneEqOne(this);
	}

	/**
	 * Splits the filter into its top-level AND parts; each part is a filter of its own. Under the
	 * left-to-right reading, everything up to the last OR nest is one part (this node with those
	 * nests); every AND nest after it is a part, split further when it is itself an AND chain. A
	 * part with nests left is an OR group. Constant 1=1 parts are dropped while other parts
	 * remain.
	 */
	public QFilter[] recombine() {
		// Example: a.and(b).or(c).and(d).and(e) gives lastOr 1, so the parts are a with [AND b, OR
		// c], then d, then e.
		List<QFilter> parts = new ArrayList<>();
		recombine(parts);
		if (parts.size() > 1) {
			List<QFilter> rest = new ArrayList<>(parts.size());
			for (QFilter part : parts) {
				// Example: [1=1, x] keeps [x]; [1=1, 1=1] keeps only the first 1=1, so the result
				// never comes back empty.
				if (!(part.isOneEqualsOne() && part.nests.isEmpty())) {
					rest.add(part);
				}
			}
			if (rest.isEmpty()) {
				rest.add(parts.get(0));
			}
			parts = rest;
		}
		return parts.toArray(new QFilter[parts.size()]);
	}

	private void recombine(List<QFilter> parts) {
		int lastOr = -1;
		// Only the position of the last OR matters; AND nests before it stay in the head in their
		// original order.
		for (int i = 0; i < nests.size(); i++) {
			QFilterNest nest = nests.get(i);
			if (nest != null && !nest.isAnd()) {
				lastOr = i;
			}
		}
		// The node is copied without nests, then the head gets the same nest objects by reference,
		// so parts share child filters with this tree.
		QFilter head = __copy(false);
		for (int i = 0; i <= lastOr; i++) {
			QFilterNest nest = nests.get(i);
			if (nest != null) {
				head.nests.add(nest);
			}
		}
		parts.add(head);
		for (int i = lastOr + 1; i < nests.size(); i++) {
			QFilterNest nest = nests.get(i);
			if (nest != null && nest.filter != null) {
				// Each trailing AND nest recurses: its own OR nests keep it as one part, and its
				// trailing ANDs split further.
				nest.filter.recombine(parts);
			}
		}
	}

	/**
	 * The property names (relative to the root, as written) this node's property expression
	 * refers to. Nests are not included.
	 */
	public String[] getProperties() {
		if (isJoinSQLFilter()) {
			return new String[0];
		}
		// Parsed with an empty root, so the names stay as written. Only fields with a segment
		// expression contribute.
		List<PropertyField> fields = SelectFields.parseFrom(property).createPropertyFields("");
		List<String> names = new ArrayList<>();
		for (PropertyField pf : fields) {
			if (pf.getPropertySegExpress() != null) {
				names.addAll(pf.getPropertySegExpress().getFullPropertyNames());
			}
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Renders the whole tree to parameterised SQL against the context: one parenthesised condition
	 * per node ("(A.fname = ?)"), the nests joined with AND/OR from left to right (see
	 * {@link #combine}), every value a "?" parameter in placeholder order. An empty "in" list gives
	 * 1!=1, an empty "not in" list 1=1.
	 */
	public QParameter toQParameter(QContext ctx) {
		// One list collects the parameters of the whole tree in render order, matching the order
		// of the placeholders in the SQL.
		List<Object> params = new ArrayList<>();
		String sql = render(ctx, params);
		return new QParameter(sql, params.toArray());
	}

	/**
	 * The property of this node resolved against the context (the joins it needs are registered
	 * there). The constant "1" and the match slots give a constant field; an exists condition gives
	 * the primary key of the object it correlates with.
	 */
	public PropertyField __getParsedProperty(QContext ctx) {
		String lcp = cp.trim().toLowerCase(Locale.ENGLISH);
		String p = property;
		// For exists, the property becomes the primary key of the object the sub rows hang on.
		// Example: sub path "bill.entry.subentry" gives parent "bill.entry" and p "entry.<pk
		// name>"; for "bill.entry" the parent is the root and p is the bare key name.
		if ("exists".equals(lcp) || "not exists".equals(lcp)) {
			EntityItem parent = ctx.getEntityItem(ORMUtil.getParentObjectName(existsSubPath(ctx)));
			String relative = ORMUtil.getFullObjNameWithoutRoot(parent.getFullObjectName());
			String pk = parent.entityType.getPrimaryKey().getName();
			p = relative.length() == 0 ? pk : relative + '.' + pk;
		}
		PropertyField pf = ctx.parseProperty(p);
		parsedProperty = pf;
		// A fresh copy, so renderNode can add the right-hand fields without touching the
		// expression's own list.
		parsedPropertyFields = new ArrayList<>(QContext.fieldsOf(pf));
		return pf;
	}

	/**
	 * The value expression of this node resolved against the context (null when the value is not
	 * an expression).
	 */
	public PropertyField __getParsedExpressValue(QContext ctx) {
		if (!expressValue || value == null) {
			return null;
		}
		PropertyField pf = ctx.parseProperty(String.valueOf(value));
		parsedExpressValue = pf;
		return pf;
	}

	private String render(QContext ctx, List<Object> params) {
		String self = renderNode(ctx, params);
		// The node is rendered before its nests, so its parameters come first.
		return combine(self, nests, f -> f.render(ctx, params));
	}

	private String renderNode(QContext ctx, List<Object> params) {
		// Join SQL resolves no property. Its parameters are appended as given, and a missing
		// QParameter renders as 1=1.
		if (isJoinSQLFilter()) {
			parsedPropertyFields = new ArrayList<>(0);
			if (selfDefinedQParameter == null) {
				return "1=1";
			}
			Collections.addAll(params, selfDefinedQParameter.getParameters());
			return selfDefinedQParameter.getSql();
		}
		String lcp = cp.trim().toLowerCase(Locale.ENGLISH);
		// ftlike and match go to QMatches unless the hint is a contains hint (ORMUtil.isContains);
		// in that case they fall through to the ordinary paths.
		if (("ftlike".equals(lcp) || "match".equals(lcp)) && !expressValue && !ORMUtil.isContains(hint)) {
			return renderMatch(ctx, params);
		}
		// Only a value compare counts as the constant; with an expression value "1" is parsed like
		// any other property.
		if ("1".equals(property.trim()) && !expressValue) {
			parsedPropertyFields = new ArrayList<>(0);
			return renderConstant(lcp, params);
		}
		if ("exists".equals(lcp) || "not exists".equals(lcp)) {
			parsedPropertyFields = new ArrayList<>(0);
			return renderExists(ctx, "not exists".equals(lcp), params);
		}
		PropertyField pf = __getParsedProperty(ctx);
		// The column text carries no alias, as a WHERE term needs.
		String left = pf.toSelectField(false, ctx);
		if (expressValue) {
			PropertyField right = __getParsedExpressValue(ctx);
			// The right-hand fields join the cached list, so anything reading the parsed fields
			// sees both sides.
			parsedPropertyFields.addAll(QContext.fieldsOf(right));
			// The operator is trimmed but kept in the case it was given.
			return '(' + left + ' ' + cp.trim() + ' ' + right.toSelectField(false, ctx) + ')';
		}
		return renderCompare(ctx, pf, left, lcp, params);
	}

	/**
	 * The constant condition on "1": ("1", "=", 1) is 1=1, ("1", "!=", 1) is 1!=1.
	 */
	private String renderConstant(String lcp, List<Object> params) {
		Object v = getValue();
		// Whole-number values of the small integer types are inlined: ("1","!=",1) gives "1!=1"
		// and a Long 5 with ">" gives "1>5". Other values, such as the String "1", are bound: "1 =
		// ?". These texts carry no parentheses.
		if ((v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte)
				&& isComparison(lcp)) {
			return "1" + cp.trim() + v;
		}
		if ("is null".equals(lcp)) {
			return "1 IS NULL";
		}
		if ("is not null".equals(lcp)) {
			return "1 IS NOT NULL";
		}
		params.add(v);
		return "1 " + cp.trim() + " ?";
	}

	private static boolean isComparison(String lcp) {
		switch (lcp) {
		case "=":
		case "!=":
		case "<>":
		case ">":
		case ">=":
		case "<":
		case "<=":
			return true;
		default:
			return false;
		}
	}

	/**
	 * ftlike and match: converted by QMatches into conditions on the matched properties.
	 */
	private String renderMatch(QContext ctx, List<Object> params) {
		// Match slot properties are not resolved here; QMatches handles them.
		PropertyField info = QMatches._isMatchSolt(property) ? null : __getParsedProperty(ctx);
		QParameter qp = QMatches.toQParameter(ctx, ctx.getRootName(), info, this);
		List<PropertyField> fields = new ArrayList<>();
		QFilter converted = qp.getMatchTransferQFilter();
		// The fields come from the converted filter and its nests after QMatches rendered them, so
		// they are only as fresh as that render.
		if (converted != null) {
			fields.addAll(converted.__getParsedPropertyFields());
			for (QFilterNest nest : converted.getNests(true)) {
				if (nest != null && nest.getFilter() != null) {
					fields.addAll(nest.getFilter().__getParsedPropertyFields());
				}
			}
		}
		parsedPropertyFields = fields;
		Collections.addAll(params, qp.getParameters());
		return '(' + qp.getSql() + ')';
	}

	/**
	 * exists / not exists: a correlated sub-select of the rows of the object the property names
	 * (an entry, a multi-select base data or a reference; a property of such an object stands for
	 * the object), restricted by the value when it is a QFilter (or QFilter[]) on those rows.
	 */
	private String renderExists(QContext ctx, boolean not, List<Object> params) {
		String subPath = existsSubPath(ctx);
		EntityItem sub = ctx.getEntityItem(subPath);
		String parentPath = ORMUtil.getParentObjectName(subPath);
		// The parent must lie in this context's scope, since the correlation refers to its alias.
		if (!ctx.inScope(parentPath)) {
			throw new NoSuchPropertyException("exists on an object out of this query: " + this);
		}
		// The parent is joined in the outer query, so its alias exists when the correlation is
		// written.
		ctx.ensureObjectJoins(parentPath);
		EntityItem parentItem = ctx.getEntityItem(parentPath);

		// The sub-context shares the alias map, so the sub-select's aliases differ from the outer
		// ones.
		QContext subCtx = ctx.createSubContext(sub);
		List<Object> subParams = new ArrayList<>();
		StringBuilder condition = new StringBuilder();
		// The value may be a QFilter, a QFilter[] or anything else; non-QFilter entries are
		// ignored and several filters are ANDed. Their properties are still written from the root
		// but must lie under the sub object.
		Object[] conditions = value instanceof QFilter[] ? (Object[]) value : new Object[] { value };
		for (Object c : conditions) {
			if (c instanceof QFilter) {
				if (condition.length() > 0) {
					condition.append(" AND ");
				}
				condition.append('(').append(((QFilter) c).render(subCtx, subParams)).append(')');
			}
		}

		String[] link = QContext.linkColumns(sub, sub.joinProperty, parentItem);
		String subAlias = subCtx.getSimpleEntityAlias(subPath);
		StringBuilder sql = new StringBuilder(128);
		sql.append(not ? "NOT EXISTS (SELECT 1 FROM " : "EXISTS (SELECT 1 FROM ")
				.append(QContext.tableOf(sub.entityType, sub.joinProperty)).append(' ').append(subAlias);
		for (JoinTableInfo join : subCtx.getJoinTableList()) {
			sql.append(join.toJoinSql(null, false, subCtx));
		}
		// For example, entry rows give "B.<fk>=A.<parent pk>".
		sql.append(" WHERE ").append(subAlias).append('.').append(link[0]).append('=')
				.append(ctx.getSimpleEntityAlias(parentPath)).append('.').append(link[1]);
		if (condition.length() > 0) {
			sql.append(" AND ").append(condition);
		}
		sql.append(')');
		// The sub parameters are appended after all conditions have rendered; the exists text has
		// no other placeholders, so the order still matches.
		params.addAll(subParams);
		return sql.toString();
	}

	/**
	 * The object path of the rows an exists condition looks for: the object its property names, or
	 * the object of the property.
	 */
	private String existsSubPath(QContext ctx) {
		String root = ctx.getRootName();
		String relative = property.trim();
		// A leading root is tolerated: with root "bill", "bill.entry.qty" and "entry.qty" both
		// give "bill.entry.qty".
		if (relative.toLowerCase(Locale.ENGLISH).startsWith(root + '.')) {
			relative = relative.substring(root.length() + 1);
		}
		String subPath = (root + '.' + relative).toLowerCase(Locale.ENGLISH);
		EntityItem sub = ctx.getEntityItem(subPath);
		// When the path is not a joined object, it steps back once to the property's object. The
		// guard needs at least two segments below the root, so it never climbs to the root itself.
		if ((sub == null || sub.joinProperty == null) && subPath.lastIndexOf('.') > root.length()) {
			subPath = ORMUtil.getParentObjectName(subPath);
			sub = ctx.getEntityItem(subPath);
		}
		if (sub == null || sub.joinProperty == null) {
			// Thrown as IllegalArgumentException, which putPerformJoinField's catch of
			// NoSuchPropertyException does not absorb.
			throw new IllegalArgumentException("exists needs a property naming a sub object: " + this);
		}
		return subPath;
	}

	/**
	 * "property cp value" of a plain value.
	 */
	private String renderCompare(QContext ctx, PropertyField pf, String left, String lcp, List<Object> params) {
		if ("is null".equals(lcp)) {
			return '(' + left + " IS NULL)";
		}
		if ("is not null".equals(lcp)) {
			return '(' + left + " IS NOT NULL)";
		}
		// A multi-type base data value compares its inner value.
		Object v = value instanceof MultiBaseDataFilterValue ? ((MultiBaseDataFilterValue) value).getValue() : value;
		v = withLikeHint(v);
		if (v instanceof QEmptyValue) {
			return renderEmpty(ctx, pf, left, lcp, params);
		}
		// A QParameter value becomes a sub-query, "(col in (select ...))", with its own
		// parameters.
		if (v instanceof QParameter) {
			QParameter qp = (QParameter) v;
			Collections.addAll(params, qp.getParameters());
			return '(' + left + ' ' + cp.trim() + " (" + qp.getSql() + "))";
		}
		switch (lcp) {
		case "in":
		case "not in":
			return renderIn(left, "not in".equals(lcp), v, params);
		case "like":
		case "not like":
		case "ilike":
		case "not ilike":
			return renderLike(ctx, pf, left, lcp, v, params);
		default:
			if (!isComparison(lcp)) {
				throw new IllegalArgumentException("Not supported compare operator: " + cp + " in " + this);
			}
			// Example: ("id","=",[1,2]) gives "(col IN (?,?))". Other comparisons bind an array as
			// one parameter.
			if (isMultiValue(v) && ("=".equals(lcp) || "!=".equals(lcp) || "<>".equals(lcp))) {
				return renderIn(left, !"=".equals(lcp), v, params);
			}
			params.add(v);
			// The trimmed, lower-cased operator is written here, unlike the column-to-column path.
			return '(' + left + ' ' + lcp + " ?)";
		}
	}

	private static boolean isMultiValue(Object v) {
		return v != null && (v.getClass().isArray() || v instanceof Iterable);
	}

	/**
	 * One "?" per value; an empty list gives 1!=1 ("in") or 1=1 ("not in").
	 */
	private static String renderIn(String left, boolean not, Object v, List<Object> params) {
		List<Object> values = new ArrayList<>();
		// A null value gives one null parameter, "(col IN (?))", and a single value gives one
		// placeholder.
		if (v == null) {
			values.add(null);
		} else if (v.getClass().isArray()) {
			for (int i = 0, n = Array.getLength(v); i < n; i++) {
				values.add(Array.get(v, i));
			}
		} else if (v instanceof Iterable) {
			for (Object item : (Iterable<?>) v) {
				values.add(item);
			}
		} else {
			values.add(v);
		}
		if (values.isEmpty()) {
			return not ? "1=1" : "1!=1";
		}
		StringBuilder sb = new StringBuilder(left.length() + 16 + values.size() * 2);
		sb.append('(').append(left).append(not ? " NOT IN (" : " IN (");
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append('?');
		}
		sb.append("))");
		params.addAll(values);
		return sb.toString();
	}

	/**
	 * like / not like with the value as given (wildcards and escaping of the hint already applied
	 * by {@link #getValue()}); ilike on databases without it compares lower case.
	 */
	private String renderLike(QContext ctx, PropertyField pf, String left, String lcp, Object v, List<Object> params) {
		// Escaping and the database route follow the field's entity type, or the main entity's
		// when the field has none.
		IDataEntityType dt = pf.getEntityType() != null ? pf.getEntityType() : ctx.getMainEntityItem().entityType;
		List<Object> plist = new ArrayList<>(1);
		// Non-string values are turned into text; null stays null.
		plist.add(v instanceof String || v == null ? v : String.valueOf(v));
		boolean not = lcp.startsWith("not ");
		String likeCp = not ? "not like" : "like";
		// Escapes the entry at index 0 of plist in place, before the list is added to the
		// parameters.
		ORMUtil.escapeSpecialChar("like", dt, plist, 0, ctx.getORMHint());
		params.addAll(plist);
		if (lcp.endsWith("ilike")) {
			// Postgres keeps ilike and not ilike as written. Elsewhere, "not ilike" becomes
			// "(lower(col) not like lower(?)...)".
			DBType dbType = ORMUtil.getDBType(ORMUtil.getRouteKey(ctx.getORMHint(), dt));
			if (dbType == DBType.Postgres) {
				return '(' + left + ' ' + lcp + " ?" + ORMUtil.addEscapeClause(dt) + ')';
			}
			return "(lower(" + left + ") " + likeCp + " lower(?)" + ORMUtil.addEscapeClause(dt) + ')';
		}
		return '(' + left + ' ' + likeCp + " ?" + ORMUtil.addEscapeClause(dt) + ')';
	}

	/**
	 * A comparison with QEmptyValue: empty is NULL, or the blank value of the column's type (' '
	 * for text, also '' where the database keeps it, 0 for numbers). "=" and positive operators
	 * test for empty, "!=" / "&lt;&gt;" / "not ..." for not empty.
	 */
	private String renderEmpty(QContext ctx, PropertyField pf, String left, String lcp, List<Object> params) {
		// Example: "=" on a text column gives "(col IS NULL OR col = ?)" with " " bound; "!="
		// gives "(col IS NOT NULL AND col != ?)".
		boolean not = "!=".equals(lcp) || "<>".equals(lcp) || lcp.startsWith("not ");
		Class<?> type = columnType(pf);
		Object blank;
		boolean text = false;
		// A null type, from an expression or a field without metadata, is treated as text.
		if (type == null || type == String.class || type == Character.class || type == char.class
				|| ILocaleString.class.isAssignableFrom(type)) {
			blank = " ";
			text = true;
		} else {
			blank = zeroOf(type);
		}
		// A type that is neither text nor a number, such as a date, gets only the NULL test and no
		// parameter.
		if (blank == null) {
			return '(' + left + (not ? " IS NOT NULL)" : " IS NULL)");
		}
		// The '' literal is added only for text and only where ORMUtil.canJoinEmptyStringInSql
		// allows it.
		boolean withEmptyString = text && ORMUtil.canJoinEmptyStringInSql(ctx,
				pf.getEntityType() != null ? pf.getEntityType() : ctx.getMainEntityItem().entityType);
		params.add(blank);
		StringBuilder sb = new StringBuilder(left.length() * 3 + 40);
		if (not) {
			sb.append('(').append(left).append(" IS NOT NULL AND ");
			if (withEmptyString) {
				sb.append(left).append(" != '' AND ");
			}
			sb.append(left).append(" != ?)");
		} else {
			sb.append('(').append(left).append(" IS NULL OR ");
			if (withEmptyString) {
				sb.append(left).append(" = '' OR ");
			}
			sb.append(left).append(" = ?)");
		}
		return sb.toString();
	}

	/**
	 * The Java type of the column a resolved field compares: a reference compares its referenced
	 * primary key, a collection its owner's primary key; null for an expression.
	 */
	private static Class<?> columnType(PropertyField pf) {
		IDataEntityProperty p = pf.getPeropertyType();
		if (p == null || pf.isExpress()) {
			return null;
		}
		// A reference compares its referenced key type, so a long key makes the blank 0L.
		if (p instanceof IComplexProperty && ((IComplexProperty) p).getComplexType() != null
				&& ((IComplexProperty) p).getComplexType().getPrimaryKey() != null) {
			return ((IComplexProperty) p).getComplexType().getPrimaryKey().getPropertyType();
		}
		if (p instanceof ICollectionProperty && pf.getEntityType() != null && pf.getEntityType().getPrimaryKey() != null) {
			return pf.getEntityType().getPrimaryKey().getPropertyType();
		}
		// Otherwise the property's own Java type is used.
		return p.getPropertyType();
	}

	/**
	 * The zero of a number type, or null for other types.
	 */
	private static Object zeroOf(Class<?> type) {
		if (type == Long.class || type == long.class) {
			return 0L;
		} else if (type == Integer.class || type == int.class) {
			return 0;
		} else if (type == Short.class || type == short.class) {
			return (short) 0;
		} else if (type == Byte.class || type == byte.class) {
			return (byte) 0;
		} else if (type == BigDecimal.class) {
			return BigDecimal.ZERO;
		} else if (type == Double.class || type == double.class) {
			return 0d;
		} else if (type == Float.class || type == float.class) {
			return 0f;
		} else if (type == BigInteger.class) {
			return BigInteger.ZERO;
		}
		return null;
	}

	/**
	 * The fields this node was resolved to by the last render; empty before the first render.
	 */
	public List<PropertyField> __getParsedPropertyFields() {
		// Once rendered, this is the live cached list, not a copy.
		return parsedPropertyFields == null ? Collections.emptyList() : parsedPropertyFields;
	}

	/**
	 * Java serialisation of the whole tree, Base64 encoded.
	 */
	public String toSerializedString() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(512);
			// Transient resolution fields are not written. A value that is not Serializable makes
			// writeObject fail, which surfaces here as IllegalStateException.
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(this);
			}
			return Base64.getEncoder().encodeToString(bytes.toByteArray());
		} catch (IOException e) {
			throw new IllegalStateException("QFilter serialize error: " + this, e);
		}
	}

	/**
	 * Reads back the text of {@link #toSerializedString()}; classes on the serialisation blacklist
	 * are refused.
	 */
	public static QFilter fromSerializedString(String serialized) {
		// Bad Base64 throws IllegalArgumentException from the decoder, and a null string throws
		// NullPointerException.
		byte[] bytes = Base64.getDecoder().decode(serialized.getBytes(StandardCharsets.US_ASCII));
		try (ObjectInputStream in = new SecureObjectInputStream(new ByteArrayInputStream(bytes))) {
			// A stream holding another type fails the cast with ClassCastException.
			return (QFilter) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalArgumentException("QFilter deserialize error.", e);
		}
	}

	/**
	 * Readable OQL-like text of the whole tree, e.g. {@code name = 'x' AND (id in (1,2) OR qty > 3)}.
	 * Equal filters give equal texts (it is used as a cache key).
	 */
	@Override
	public String toString() {
		return combine(nodeToString(), nests, QFilter::toString);
	}

	private String nodeToString() {
		if (isJoinSQLFilter()) {
			// The custom SQL is shown through the QParameter's own text.
			return "JOIN(" + selfDefinedQParameter + ")";
		}
		StringBuilder sb = new StringBuilder(64);
		sb.append(property).append(' ').append(cp);
		String lcp = cp.trim().toLowerCase();
		// Null tests print no value.
		if (!"is null".equals(lcp) && !"is not null".equals(lcp)) {
			sb.append(' ');
			if (expressValue) {
				// An expression value is printed raw and unquoted.
				sb.append(value);
			} else if (value instanceof String && (hint instanceof LikeHint || hint instanceof NotLikeHint)) {
				// the wildcards of the hint, without the database's escaping
				boolean left = hint instanceof LikeHint ? ((LikeHint) hint).isAppendLeftPercent()
						: ((NotLikeHint) hint).isAppendLeftPercent();
				boolean right = hint instanceof LikeHint ? ((LikeHint) hint).isAppendRightPercent()
						: ((NotLikeHint) hint).isAppendRightPercent();
				// Example: "ab" with both flags set prints '%ab%'.
				sb.append(valueToString((left ? "%" : "") + value + (right ? "%" : "")));
			} else {
				sb.append(valueToString(value));
			}
		}
		// Full-text hints are appended as SQL-style comments, so filters that differ only in hint
		// give different texts.
		if (hint instanceof FTLikeHint) {
			sb.append(hint == QFilterHint.FTLIKE_STARTWITH ? " /*startwith*/"
					: hint == QFilterHint.FTLIKE_CONTAINS ? " /*contains*/" : " /*" + hint + "*/");
		}
		return sb.toString();
	}

	/**
	 * Combines this node's text with the texts of its nests from left to right: an AND after an
	 * OR wraps what came before in parentheses, and a nest that has nests of its own is
	 * parenthesised. So the result reads the same under SQL precedence.
	 *
	 * @param self   text of the node's own condition
	 * @param render text of a nest's whole filter tree
	 */
	static String combine(String self, List<QFilterNest> nests, Function<QFilter, String> render) {
		if (nests.isEmpty()) {
			return self;
		}
		// Example: a.or(b).and(c) gives "(a OR b) AND c". a.and(b).or(c) gives "a AND b OR c",
		// which SQL already reads as (a AND b) OR c.
		StringBuilder acc = new StringBuilder(self);
		boolean topLevelOr = false;
		for (QFilterNest nest : nests) {
			if (nest == null || nest.filter == null) {
				continue;
			}
			String text = render.apply(nest.filter);
			// Example: a.and(b.or(c)) gives "a AND (b OR c)".
			if (!nest.filter.nests.isEmpty()) {
				text = "(" + text + ")";
			}
			if (nest.isAnd()) {
				if (topLevelOr) {
					// Once wrapped, the text so far is one group, so the flag resets.
					acc.insert(0, '(').append(')');
					topLevelOr = false;
				}
				acc.append(" AND ").append(text);
			} else {
				acc.append(" OR ").append(text);
				topLevelOr = true;
			}
		}
		return acc.toString();
	}

	/**
	 * OQL text of a filter value: strings quoted (quotes doubled), numbers as is, arrays and
	 * collections as (a,b), null as null.
	 */
	public static String valueToString(Object v) {
		if (v == null) {
			return "null";
		} else if (v instanceof String) {
			return quote((String) v);
		} else if (v instanceof Number || v instanceof Boolean) {
			return v.toString();
		} else if (v instanceof QEmptyValue) {
			return v.toString();
		} else if (v instanceof QParameter) {
			QParameter qp = (QParameter) v;
			StringBuilder sb = new StringBuilder("(").append(qp.getSql()).append(')');
			if (qp.getParameters().length > 0) {
				sb.append(valueToString(qp.getParameters()));
			}
			return sb.toString();
		} else if (v instanceof java.sql.Timestamp || v instanceof java.sql.Date || v instanceof java.sql.Time) {
			return quote(v.toString());
		} else if (v instanceof java.util.Date) {
			// Other dates print as Timestamp text.
			return quote(new java.sql.Timestamp(((java.util.Date) v).getTime()).toString());
		} else if (v.getClass().isArray()) {
			StringBuilder sb = new StringBuilder("(");
			int n = Array.getLength(v);
			for (int i = 0; i < n; i++) {
				if (i > 0) {
					sb.append(',');
				}
				sb.append(valueToString(Array.get(v, i)));
			}
			return sb.append(')').toString();
		} else if (v instanceof Iterable) {
			StringBuilder sb = new StringBuilder("(");
			boolean first = true;
			for (Object item : (Iterable<?>) v) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				sb.append(valueToString(item));
			}
			return sb.append(')').toString();
		} else if (v instanceof MultiBaseDataFilterValue) {
			return v.toString();
		}
		// Any other object is quoted through its toString.
		return quote(v.toString());
	}

	private static String quote(String s) {
		// Example: it's becomes 'it''s'.
		return '\'' + s.replace("'", "''") + '\'';
	}

	/**
	 * One nest of a filter: AND or OR with a child filter.
	 */
	public static class QFilterNest implements Serializable {

		private static final long serialVersionUID = -3560180322718263413L;

		/**
		 * Stored by reference; may be null.
		 */
		private final QFilter filter;

		private final String op;

		QFilterNest(QFilter filter, String op) {
			this.filter = filter;
			this.op = op;
		}

		public QFilter getFilter() {
			return filter;
		}

		public boolean isAnd() {
			return AND.equalsIgnoreCase(op);
		}

		/**
		 * Masks the child's own condition to 1=1 (its nests stay).
		 */
		public void maskCurrent() {
			if (filter != null) {
				filter.maskCurrent();
			}
		}

		@Override
		public String toString() {
			// A null filter prints as "null".
			return op + " " + filter;
		}
	}
}
