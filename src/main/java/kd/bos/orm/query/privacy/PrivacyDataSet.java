package kd.bos.orm.query.privacy;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.db.DBRoute;

/**
 * The rows and columns of a query result with the values of its privacy columns handled by their
 * privacy fields, in batches of {@code cacheSize} rows. Closing it closes the source.
 */
public class PrivacyDataSet extends AbstractDataSet {

    public PrivacyDataSet(DataSet ds, String pkAlias, DBRoute dbRoute, String tableName,
            Map<String, PrivacyFieldInfo> privacyFields, Integer cacheSize) {
        super(pending("PrivacyDataSet.<init>"), (AbstractDataSet) ds);
    }

    private static String pending(String member) {
        throw new UnsupportedOperationException("pending: " + member);
    }

    @Override
    protected RowMeta createTargetRowMeta() {
        throw new UnsupportedOperationException("pending: PrivacyDataSet.createTargetRowMeta");
    }

    @Override
    protected InnerRowIterator createIterator() {
        throw new UnsupportedOperationException("pending: PrivacyDataSet.createIterator");
    }

    @Override
    public void realClose() {
        throw new UnsupportedOperationException("pending: PrivacyDataSet.realClose");
    }
}
