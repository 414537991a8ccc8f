/* Stand-in for the host platform's peeking query result (kd.bos.db.PeekingDataSet): the first rows of a
 * result read ahead, so callers can decide on them before reading the whole data set. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.google.common.collect.Iterators;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.algo.dataset.DerivedDataSet;

/**
 * A result whose first rows (at most the peeking size) have been read ahead. Fewer peeked rows than
 * the peeking size mean the whole result was read. {@link #getDataSet()} gives the whole result, the
 * peeked rows first; it is one data set, the same on every call. Listeners are those of that data
 * set: they run when it is closed.
 */
public class PeekingDataSet {

    private final List<Row> peekingRows;
    private final RowMeta rowMeta;
    private final DataSet dataSet;

    /**
     * @param peekingRows the rows already read from the result
     * @param rest        the rest of the result; it is closed with {@link #getDataSet()}
     */
    public PeekingDataSet(String algoKey, List<Row> peekingRows, DataSet rest) {
        this.peekingRows = new ArrayList<>(peekingRows);
        this.rowMeta = rest.getRowMeta();
        this.dataSet = replay(algoKey, this.peekingRows, rest.iterator(), rowMeta, rest);
    }

    /**
     * Reads up to peekingSize rows of the iterator now; the rest is read through {@link #getDataSet()}.
     */
    public PeekingDataSet(String name, Iterator<Row> it, RowMeta rowMeta, int peekingSize) {
        List<Row> rows = new ArrayList<>();
        while (rows.size() < peekingSize && it.hasNext()) {
            rows.add(RowUtil.persist(it.next()));
        }
        this.peekingRows = rows;
        this.rowMeta = rowMeta;
        this.dataSet = replay(name, rows, it, rowMeta, null);
    }

    /**
     * @return the whole result: the peeked rows, then the rest
     */
    public DataSet getDataSet() {
        return dataSet;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /**
     * @return the number of rows read ahead
     */
    public int getPeekingRowCount() {
        return peekingRows.size();
    }

    /**
     * @return the values of one column in the peeked rows
     */
    public Iterator<Object> peekingRowFieldIterator(String alias) {
        return peekingRowFieldIterator(alias, -1);
    }

    /**
     * @param index the column's position, or -1 to find it by alias
     * @return the values of one column in the peeked rows
     */
    public Iterator<Object> peekingRowFieldIterator(String alias, int index) {
        int column = index == -1 ? rowMeta.getFieldIndex(alias) : index;
        Iterator<Row> rows = peekingRows.iterator();
        return new Iterator<Object>() {
            @Override
            public boolean hasNext() {
                return rows.hasNext();
            }

            @Override
            public Object next() {
                return rows.next().get(column);
            }
        };
    }

    public void addListener(DataSet.Listener listener) {
        dataSet.addListener(listener);
    }

    /**
     * The peeked rows followed by the remaining rows; closing it closes the source (if any).
     */
    private static DataSet replay(String name, List<Row> peekingRows, Iterator<Row> rest, RowMeta rowMeta,
            DataSet source) {
        return new DerivedDataSet(name, rowMeta, () -> Iterators.concat(peekingRows.iterator(), rest), source);
    }
}
