package kd.bos.orm.query.privacy;

/**
 * One selected privacy column of a query result. Its rows pass through {@link PrivacyDataSet} as
 * they are, so nothing more of the column is needed.
 */
public class PrivacyFieldInfo {
}
