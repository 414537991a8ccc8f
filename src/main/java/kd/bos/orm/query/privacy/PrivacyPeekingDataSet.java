/*
 * Rebuilds a peeked result on top of a PrivacyDataSet. The public constructor wraps the given
 * result's data set. The private constructor then reads ahead as many rows as the given result had
 * peeked and passes them, together with the wrapper, to PeekingDataSet.
 */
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
        // The work is routed through this(...) because the wrapper has to exist before peek can
        // read from it, and a constructor call must come first.
        this(new PrivacyDataSet(pds.getDataSet(), pkAlias, dbRoute, tableName, privacyFields, cacheSize),
                pds.getPeekingRowCount());
    }

    private PrivacyPeekingDataSet(DataSet ds, int count) {
        // peek runs while the arguments are evaluated, so the rows are read before PeekingDataSet
        // is set up with the same data set.
        super("PrivacyPeekingDataSet", peek(ds, count), ds);
    }

    /**
     * The first rows of a data set, read now; the data set goes on after them.
     */
    private static List<Row> peek(DataSet ds, int count) {
        List<Row> rows = new ArrayList<>(count);
        Iterator<Row> it = ds.iterator();
        // Fewer rows than count are returned when the data set ends early, and an empty list when
        // count is 0.
        while (rows.size() < count && it.hasNext()) {
            rows.add(RowUtil.persist(it.next()));
        }
        return rows;
    }
}
