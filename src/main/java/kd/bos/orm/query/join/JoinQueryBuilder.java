/*
 * Builds a joined data set by running one ORM query for the main entity and one for each joined
 * entity, then chaining the data set engine's joins from left to right. Each joined entity's query
 * also selects its right field under a generated key alias. Its rows are then filtered to those
 * with a non-null key, and the join matches the left field against that alias while keeping it out
 * of the output. If any step throws a runtime exception, the running result and the current right
 * side are closed; on success the caller owns the returned set. count() runs the same query and
 * counts its rows.
 */
package kd.bos.orm.query.join;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.orm.JoinQueryParameter;
import kd.bos.orm.JoinQueryParameter.JoinEntity;
import kd.bos.orm.ORM;

/**
 * Runs a {@link JoinQueryParameter}: one query per entity, joined left to right in memory.
 */
public class JoinQueryBuilder {

    /**
     * Prefix of the column that carries the join key of a joined entity; it is not in the result.
     */
    private static final String KEY_ALIAS_PREFIX = "orm_join_key_";

    /**
     * Passed unchanged to every ORM query as its algorithm key.
     */
    private final String algoKey;

    private final JoinQueryParameter parameter;

    /**
     * A null parameter is rejected here, so query() can read it without checks; algoKey is not
     * checked.
     */
    public JoinQueryBuilder(String algoKey, JoinQueryParameter parameter) {
        if (parameter == null) {
            throw new IllegalArgumentException("JoinQueryParameter is null");
        }
        this.algoKey = algoKey;
        this.parameter = parameter;
    }

    /**
     * The joined rows; the caller must close the result.
     * <p>
     * The main entity is queried with its select fields and filters; every joined entity with its
     * own, plus its join property. Each joined entity is matched to the rows joined so far with the
     * equality of its field pair (SQL semantics: a null key matches nothing), as an inner or a left
     * join. The result has the columns of the main entity, then those of each joined entity
     * in join order, then it is ordered and cut to the top rows when the parameter says so.
     */
    public DataSet query() {
        List<JoinEntity> entities = parameter.getEntities();
        ORM orm = ORM.create();
        DataSet joined = null;
        DataSet right = null;
        try {
            // Index 0 is the main entity; an empty entity list makes get(0) throw, and the catch
            // rethrows that exception.
            JoinEntity main = entities.get(0);
            joined = orm.queryDataSet(algoKey, main.getEntityName(), main.getSelectFields(), main.getFilters());
            // Starts at 1, and each step joins one more entity onto the result so far, so the left
            // field is looked up among all columns joined before it.
            for (int i = 1; i < entities.size(); i++) {
                JoinEntity entity = entities.get(i);
                // The index keeps the alias unique per joined entity, e.g. orm_join_key_2 for the
                // third entity.
                String keyAlias = KEY_ALIAS_PREFIX + i;
                // Example: right field "id" with select fields " name,number " gives
                // "name,number,id orm_join_key_2"; with blank or null select fields only the key
                // column is queried.
                String select = entity.getRightField() + ' ' + keyAlias;
                if (entity.getSelectFields() != null && entity.getSelectFields().trim().length() > 0) {
                    select = entity.getSelectFields().trim() + ',' + select;
                }
                // Wrapped so that rows with a null key never reach the join; it is assigned to
                // right first so the catch can close it if the join throws.
                right = new NonNullKeyDataSet(
                        orm.queryDataSet(algoKey, entity.getEntityName(), select, entity.getFilters()), keyAlias);
                RowMeta rightMeta = right.getRowMeta();
                List<String> rightColumns = new ArrayList<>(rightMeta.getFieldCount());
                for (int c = 0, n = rightMeta.getFieldCount(); c < n; c++) {
                    String name = rightMeta.getFieldName(c);
                    // The prefix test ignores case, so the key column is left out of the output
                    // whatever case the row meta gives its name.
                    if (!name.regionMatches(true, 0, KEY_ALIAS_PREFIX, 0, KEY_ALIAS_PREFIX.length())) {
                        rightColumns.add(name);
                    }
                }
                // Only the exact string "left" gives a left join; null, "LEFT" or any other value
                // gives an inner join.
                joined = joined.join(right, "left".equals(entity.getJoinType()) ? JoinType.LEFT : JoinType.INNER)
                        .on(entity.getLeftField(), keyAlias).select(null, rightColumns.toArray(new String[0])).finish();
                // The right side now belongs to the join chain, so only joined is closed on a
                // later failure.
                right = null;
            }
            String orderBy = parameter.getOrderBy();
            if (orderBy != null && orderBy.trim().length() > 0) {
                // The string is split on commas only, and each piece goes to orderBy as written.
                joined = joined.orderBy(orderBy.split(","));
            }
            // A negative top keeps all rows; zero and above are passed to top.
            if (parameter.getTop() >= 0) {
                joined = joined.top(parameter.getTop());
            }
            return joined;
        } catch (RuntimeException e) {
            // Only runtime exceptions are caught; both open data sets are closed before the same
            // exception is rethrown.
            if (right != null) {
                right.close();
            }
            if (joined != null) {
                joined.close();
            }
            throw e;
        }
    }

    /**
     * The number of joined rows.
     */
    public int count() {
        // Reads every row of a fresh query; try-with-resources closes the data set even when
        // iteration throws, and an empty result gives 0.
        int count = 0;
        try (DataSet ds = query()) {
            Iterator<Row> it = ds.iterator();
            while (it.hasNext()) {
                it.next();
                count++;
            }
        }
        return count;
    }

    /**
     * The rows of a joined entity whose join key is set: the data set engine's join matches two
     * nulls, SQL does not.
     */
    private static final class NonNullKeyDataSet extends AbstractDataSet {

        private final DataSet source;

        private final String keyAlias;

        NonNullKeyDataSet(DataSet source, String keyAlias) {
            super("JoinQueryBuilder", source);
            this.source = source;
            this.keyAlias = keyAlias;
        }

        @Override
        protected RowMeta createTargetRowMeta() {
            // Rows pass through unchanged, so the meta is the source's, with the key column
            // included.
            return source.getRowMeta();
        }

        @Override
        protected InnerRowIterator createIterator() {
            // The key's index is looked up once per iterator, from the same meta the rows use.
            int key = source.getRowMeta().getFieldIndex(keyAlias);
            Iterator<Row> rows = source.iterator();
            return new InnerRowIterator() {
                // Holds one row read ahead, so repeated _hasNext calls don't skip rows.
                private Row next;

                @Override
                protected boolean _hasNext() {
                    // Skips rows with a null key until one with a key is found or the source runs
                    // out.
                    while (next == null && rows.hasNext()) {
                        Row row = rows.next();
                        if (row.get(key) != null) {
                            next = row;
                        }
                    }
                    return next != null;
                }

                @Override
                protected Row _next() {
                    // At the end this returns null instead of throwing.
                    if (!_hasNext()) {
                        return null;
                    }
                    Row row = next;
                    // Cleared so that the next _hasNext reads a new row.
                    next = null;
                    return row;
                }
            };
        }
    }
}
