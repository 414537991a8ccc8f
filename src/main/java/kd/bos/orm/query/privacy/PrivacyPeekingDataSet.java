package kd.bos.orm.query.privacy;

import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.db.PeekingDataSet;

/**
 * {@link PrivacyDataSet} for a peeked result: the peeked rows and the rest, privacy columns
 * handled.
 */
public class PrivacyPeekingDataSet extends PeekingDataSet {

    public PrivacyPeekingDataSet(PeekingDataSet pds, String pkAlias, DBRoute dbRoute, String tableName,
            Map<String, PrivacyFieldInfo> privacyFields, Integer cacheSize) {
        super(pending("PrivacyPeekingDataSet.<init>"), null, null);
    }

    private static String pending(String member) {
        throw new UnsupportedOperationException("pending: " + member);
    }
}
