package kd.bos.orm.query.privacy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowUtil;
import kd.bos.db.DBRoute;
import kd.bos.db.PeekingDataSet;

/**
 * {@link PrivacyDataSet} for a peeked result: the same peeked rows and the rest, privacy columns
 * handled. Closing its data set closes the one of the given result.
 */
public class PrivacyPeekingDataSet extends PeekingDataSet {

    public PrivacyPeekingDataSet(PeekingDataSet pds, String pkAlias, DBRoute dbRoute, String tableName,
            Map<String, PrivacyFieldInfo> privacyFields, Integer cacheSize) {
        this(new Peeked(new PrivacyDataSet(pds.getDataSet(), pkAlias, dbRoute, tableName, privacyFields, cacheSize),
                pds.getPeekingRowCount()));
    }

    private PrivacyPeekingDataSet(Peeked peeked) {
        super("PrivacyPeekingDataSet", peeked.rows, peeked.rest);
    }

    /**
     * The first rows of a data set, read now, and the data set going on after them.
     */
    private static final class Peeked {
        final List<Row> rows;
        final DataSet rest;

        Peeked(DataSet ds, int count) {
            rows = new ArrayList<>(count);
            Iterator<Row> it = ds.iterator();
            while (rows.size() < count && it.hasNext()) {
                rows.add(RowUtil.persist(it.next()));
            }
            rest = ds;
        }
    }
}
