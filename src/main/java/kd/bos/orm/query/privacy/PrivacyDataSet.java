/*
 * Wraps a data set as an AbstractDataSet that passes the source's row meta and rows straight
 * through. Only the source is kept from the constructor arguments.
 */
package kd.bos.orm.query.privacy;

import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.db.DBRoute;

/**
 * The rows and columns of a query result whose privacy columns have been handled. The shown form
 * of a privacy column is what the converter of its "_pr" companion gives, and
 * SingleQuery.createQueryMeta already sets that converter on the column, so the values arrive
 * handled and the rows pass through as they are: no privacy service is there to look rows up by
 * primary key, table and route in batches. Closing it closes the source.
 */
public class PrivacyDataSet extends AbstractDataSet {

    private final DataSet source;

    /**
     * @param ds the query result
     * @param pkAlias the column of the root primary key, or null when it is not selected
     * @param dbRoute the route the result was read from
     * @param tableName the main table of the result
     * @param privacyFields the privacy columns by alias
     * @param cacheSize rows handled at a time (null for the default)
     */
    public PrivacyDataSet(DataSet ds, String pkAlias, DBRoute dbRoute, String tableName,
            Map<String, PrivacyFieldInfo> privacyFields, Integer cacheSize) {
        // The name and the source are handed to AbstractDataSet, which the class comment relies on
        // for closing the source.
        super("PrivacyDataSet", ds);
        this.source = ds;
    }

    @Override
    protected RowMeta createTargetRowMeta() {
        // The source's own row meta is returned, so column names and aliases are the same as in
        // the source.
        return source.getRowMeta();
    }

    @Override
    protected InnerRowIterator createIterator() {
        // Every new iterator takes an iterator from the source and forwards its rows one by one.
        Iterator<Row> rows = source.iterator();
        return new InnerRowIterator() {
            @Override
            protected boolean _hasNext() {
                return rows.hasNext();
            }

            @Override
            protected Row _next() {
                // When the source is used up, this returns null instead of throwing.
                return rows.hasNext() ? rows.next() : null;
            }
        };
    }
}
