/*
 * Parses aggregate expressions such as "sum(a.b) as total" into parallel arrays of function names,
 * field names, generated aliases and caller-given aliases. The arrays stay index-aligned because
 * analyseFuncs appends exactly one entry to each list per input. getSelectFields then pairs each
 * field with its generated alias for a select list.
 */
package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.config.ORMConfig;

public class AggregateFuncs {

	private static final String[] supportFuncsArr = new String[] { "sum", "count" };

	private static final Set<String> supportFuncs = new HashSet<>(Arrays.asList(supportFuncsArr));

	private String[] funcs;
	private String[] fields;
	private String[] aliasFields;
	private String[] customerAlias;

	/**
	 * @param functions eg :[sum(a),count(b)]
	 */
	public AggregateFuncs(String... functions) {

		analyseFuncs(functions);
	}

	public String[] getFuncs() {
		return funcs;
	}

	public String[] getFields() {
		return fields;
	}

	public String[] getAliasFields() {
		return aliasFields;
	}

	public String[] getCustomerAlias() {
		return customerAlias;
	}

	/**
	 * Builds "field alias" pairs and joins them with commas. The set drops repeated pairs, such as
	 * two sum(a) entries, and its iteration order may differ from the input order. At least one
	 * function is needed, since the last step trims one trailing comma.
	 */
	public String getSelectFields() {
		Set<String> selectFields = new HashSet<>(fields.length);
		for (int i = 0; i < fields.length; i++) {
			selectFields.add(fields[i] + " " + aliasFields[i]);
		}
		StringBuilder selectFieldsBuilder = new StringBuilder(fields.length * 8);
		for (String field : selectFields) {
			selectFieldsBuilder.append(field).append(',');
		}
		return selectFieldsBuilder.substring(0, selectFieldsBuilder.length() - 1);
	}

	private void analyseFuncs(String[] functions) {
		try {

			List<String> fieldList = new ArrayList<>(functions.length);
			List<String> funcList = new ArrayList<>(functions.length);
			List<String> aliasFieldList = new ArrayList<>(functions.length);
			List<String> customerAliasFieldList = new ArrayList<>(functions.length);
			int position = 0;
			for (String func : functions) {
				// The text before the first '(' is the function name and is lower-cased, so
				// "SUM(a)" passes. Input without '(' or ')' makes substring throw, and the catch
				// below wraps that.
				String funcType = func.substring(0, func.indexOf('(')).toLowerCase();

				if (!supportFuncs.contains(funcType)) {
					throw new KDException("aggregate func not support func=" + func + "the support funcs is "
							+ Arrays.toString(supportFuncsArr));
				}

				String fieldName = func.substring(func.indexOf('(') + 1, func.indexOf(')'));

				funcList.add(funcType);
				// Only the first space-separated token inside the parentheses is kept, so "sum( a
				// x )" yields the field a.
				String[] strArr = fieldName.trim().split(" ");
				fieldName = strArr[0];
				fieldList.add(fieldName);

				// Example: sum(a.b) gives sum_a_b. If that exceeds the configured maximum alias
				// length, the first function instead gets sum_alias_0, and the position keeps
				// fallback aliases distinct.
				String alais = funcType + "_" + fieldName.replaceAll("\\.", "_");
				if (alais.length() > ORMConfig.ALIAS_MAXLENGTH.getInt()) {
					alais = funcType + "_alias_" + position;
				}
				aliasFieldList.add(alais);

				// For "count(b) as c" the text after ')' is "as c" and the last token c is kept.
				// With nothing after ')', null is stored so the arrays stay aligned.
				String customerAlias = func.substring(func.indexOf(')') + 1).trim();

				if (customerAlias != null && customerAlias.length() > 0) {
					String[] asAlias = customerAlias.split(" ");
					if (asAlias.length > 1) {
						customerAliasFieldList.add(asAlias[asAlias.length - 1].trim());
					} else {
						customerAliasFieldList.add(asAlias[0].trim());
					}
				} else {
					customerAliasFieldList.add(null);
				}

				position++;

			}

			this.fields = fieldList.toArray(new String[0]);
			this.funcs = funcList.toArray(new String[0]);
			this.aliasFields = aliasFieldList.toArray(new String[0]);
			this.customerAlias = customerAliasFieldList.toArray(new String[0]);

		} catch (Exception e) {

			// The unsupported-function exception above and any parsing error both end up here and
			// are rewrapped with the SQL error code, listing the whole input.
			throw new KDException(e, BosErrorCode.sQL, new Object[] { "param funcs error funcs=" + Arrays.toString(functions) });
		}
	}
}
