/*
 * Builds a DataSet with no rows whose columns still match a query's select fields, so callers get
 * the right column names and types when nothing is fetched. createEmptyDataSet names each column
 * by its field alias. It takes the column type from the field's property metadata, or, for
 * expression fields, from getExprDataType, which parses the expression against a row meta of
 * placeholder columns. Any column whose type stays unresolved is logged and typed NullType.
 * createEmptyPeekingDataSet wraps the same result in a PeekingDataSet with an empty buffer.
 */
package kd.bos.orm.query.multi;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DataSetDataType;
import kd.bos.db.PeekingDataSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

class EmptyDataSet {
	
	private static final Log logger = LogFactory.getLog(EmptyDataSet.class);
	
	public static DataSet createEmptyDataSet(String algoKey, PropertyField[] selectFields) {
		// Both arrays are indexed in step with selectFields, so column i of the row meta describes
		// select field i.
		String[] columns = new String[selectFields.length];
		DataType[] dataTypes = new DataType[selectFields.length];
		int i = 0;
		for (PropertyField field : selectFields) {
			columns[i] = selectFields[i].getAlias();
			IDataEntityProperty dp = field.getPeropertyType();
			// Fields without property metadata but with an expression take this branch; fields
			// with neither keep a null type until the NullType fallback below.
			if (dp == null && !field.getPropertySegExpress().isEmpty()) {
				PropertySegExpress pse = field.getPropertySegExpress();
				if (pse.getFullPropertyNames().size() == 1) {
					String fullPropertyName = field.getFullName();
					// Drops the first dotted segment, so a full name of bill.amount becomes
					// amount; when the expression text equals that remainder, ignoring case, the
					// expression is a plain property reference and its mapped field's metadata is
					// used instead of parsing.
					fullPropertyName = fullPropertyName.substring(fullPropertyName.indexOf('.') + 1);
					if (pse.toString().equalsIgnoreCase(fullPropertyName)) {
						PropertyField pf = pse.getFieldMap(field.getFullName());
						if (pf != null)
							dp = pf.getPeropertyType();
					} else {
						dataTypes[i] = getExprDataType(pse, field);
					}
				} else {
					dataTypes[i] = getExprDataType(pse, field);
				}

			}
			if (dp != null) {
				// A complex property has no scalar type of its own, so the column takes the type
				// of the referenced type's primary key.
				if (dp instanceof IComplexProperty) {
					dp = ((IComplexProperty) dp).getComplexType().getPrimaryKey();
				}
				DataType dt = DataSetDataType.getDataType(dp.getPropertyType());
				dataTypes[i] = dt;
			}
			// Reached when neither metadata nor parsing produced a type; NullType keeps the row
			// meta buildable instead of holding a null entry.
			if (dataTypes[i] == null) {
				logger.info(columns[i] + "'s datatype is null!");
				dataTypes[i] = DataType.NullType;
			}
			i++;
		}

		RowMeta rm = RowMetaFactory.createRowMeta(columns, dataTypes);
		// The empty list gives the data set zero rows, so only the row meta carries information.
		return Algo.create(algoKey).createDataSet(new ArrayList(), rm);
	}

	public static PeekingDataSet createEmptyPeekingDataSet(String algoKey, PropertyField[] selectFields) {
		return new PeekingDataSet(algoKey, new ArrayList(), createEmptyDataSet(algoKey, selectFields));
	}

	/**
	 * Never throws: every exception from parsing or metadata lookup is swallowed, logged by the
	 * closing info message and turned into NullType.
	 */
	static DataType getExprDataType(PropertySegExpress pse, PropertyField field) {
		try {
			if (!pse.isCaseWhenExpr()) {
				List<String> fullPropertyNames = pse.getFullPropertyNames();
				Field fields[] = new Field[fullPropertyNames.size()];
				for (int i = 0; i < fullPropertyNames.size(); i++) {
					// Each referenced property becomes an untyped placeholder column, so the
					// parser can resolve names but can only infer a type from operators, functions
					// or literals.
					fields[i] = new Field(fullPropertyNames.get(i), DataType.NullType);
				}
				ExprParser exprParser = new ExprParser(new RowMeta(fields));
				Expr parse = exprParser.parse(pse.toString());
				DataType dataType = parse.getDataType();
				if (dataType == null) {
					logger.info(field.getAlias() + "'s datatype is null!");
					dataType = DataType.NullType;
					return dataType;
				}
				if (DataType.NullType == dataType) {
					// With exactly one referenced property the untyped result is retried from
					// metadata: the property name is joined to the first segment of the field's
					// object name, so object bill.entry and property qty give bill.qty, which is
					// looked up in the expression's field map.
					if (fullPropertyNames.size() == 1) {
						String fullObjectName = field.getFullObjectName();
						int index = fullObjectName.indexOf(".");
						String fullName;
						if (index == -1) {
							fullName = fullObjectName + "." + fullPropertyNames.get(0);
						} else {
							fullName = fullObjectName.substring(0, index) + "." + fullPropertyNames.get(0);
						}
						PropertyField pf = pse.getFieldMap(fullName);
						if (pf != null) {

							IDataEntityProperty dp = pf.getPeropertyType();
							if (dp instanceof IComplexProperty) {
								dp = ((IComplexProperty) dp).getComplexType().getPrimaryKey();
							}
							dataType = DataSetDataType.getDataType(dp.getPropertyType());
							
							return dataType;
						} else {
							dataType = DataType.NullType;
						}
					}
				}
				return dataType;

			} else {

				// For a case-when expression the type comes from its THEN branch: a property
				// reference is resolved through the field map as above, anything else is parsed
				// against one dummy column.
				PropertySegExpress.ThenFieldInfo thenFieldInfo = pse.getThenFieldInfo();

				if (thenFieldInfo.isProperty) {

					String fullObjectName = field.getFullObjectName();
					int index = fullObjectName.indexOf(".");
					String fullName;
					if (index == -1) {
						fullName = fullObjectName + "." + thenFieldInfo.fieldValue;
					} else {
						fullName = fullObjectName.substring(0, index) + "." + thenFieldInfo.fieldValue;
					}
					PropertyField pf = pse.getFieldMap(fullName);
					if (pf != null) {

						IDataEntityProperty dp = pf.getPeropertyType();
						if (dp instanceof IComplexProperty) {
							dp = ((IComplexProperty) dp).getComplexType().getPrimaryKey();
						}
						return DataSetDataType.getDataType(dp.getPropertyType());
					}

				} else {
					try {
						ExprParser exprParser = new ExprParser(new RowMeta(new Field[] { new Field("unknown", DataType.NullType) }));
						Expr parse = exprParser.parse(thenFieldInfo.fieldValue);
						return parse.getDataType();
					} catch (Exception e) {}
				}

			}

		} catch (Exception e) {
		}
		logger.info(field.getAlias() + "'s datatype is null!");
		return DataType.NullType;
	}
}
