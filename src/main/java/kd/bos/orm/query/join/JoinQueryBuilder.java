package kd.bos.orm.query.join;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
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
     * Prefix of the columns that carry the join keys of a joined entity; they are not in the result.
     */
    private static final String KEY_ALIAS_PREFIX = "orm_join_key_";

    private final String algoKey;

    private final JoinQueryParameter parameter;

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
     * own, plus its join properties. Each joined entity is matched to the rows joined so far with
     * the equalities of its field pairs (SQL semantics: a null key matches nothing), as an inner or
     * a left join. The result has the columns of the main entity, then those of each joined entity
     * in join order, then it is ordered and cut to the top rows when the parameter says so.
     */
    public DataSet query() {
        List<JoinEntity> entities = parameter.getEntities();
        ORM orm = ORM.create();
        DataSet joined = null;
        DataSet right = null;
        try {
            JoinEntity main = entities.get(0);
            joined = orm.queryDataSet(algoKey, main.getEntityName(), main.getSelectFields(), main.getFilters());
            for (int i = 1; i < entities.size(); i++) {
                JoinEntity entity = entities.get(i);
                String[] leftFields = entity.getLeftFields();
                String[] rightFields = entity.getRightFields();
                String[] keyAliases = new String[rightFields.length];
                StringBuilder select = new StringBuilder();
                if (entity.getSelectFields() != null && entity.getSelectFields().trim().length() > 0) {
                    select.append(entity.getSelectFields().trim());
                }
                for (int k = 0; k < rightFields.length; k++) {
                    keyAliases[k] = KEY_ALIAS_PREFIX + i + '_' + k;
                    if (select.length() > 0) {
                        select.append(',');
                    }
                    select.append(rightFields[k]).append(' ').append(keyAliases[k]);
                }
                right = new NonNullKeyDataSet(
                        orm.queryDataSet(algoKey, entity.getEntityName(), select.toString(), entity.getFilters()),
                        keyAliases);
                RowMeta rightMeta = right.getRowMeta();
                List<String> rightColumns = new ArrayList<>(rightMeta.getFieldCount());
                for (int c = 0, n = rightMeta.getFieldCount(); c < n; c++) {
                    String name = rightMeta.getFieldName(c);
                    if (!name.regionMatches(true, 0, KEY_ALIAS_PREFIX, 0, KEY_ALIAS_PREFIX.length())) {
                        rightColumns.add(name);
                    }
                }
                JoinDataSet join = joined.join(right,
                        "left".equals(entity.getJoinType()) ? JoinType.LEFT : JoinType.INNER);
                for (int k = 0; k < leftFields.length; k++) {
                    join.on(leftFields[k], keyAliases[k]);
                }
                joined = join.select(null, rightColumns.toArray(new String[0])).finish();
                right = null;
            }
            String orderBy = parameter.getOrderBy();
            if (orderBy != null && orderBy.trim().length() > 0) {
                joined = joined.orderBy(orderBy.split(","));
            }
            if (parameter.getTop() >= 0) {
                joined = joined.top(parameter.getTop());
            }
            return joined;
        } catch (RuntimeException e) {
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
     * The rows of a joined entity whose join keys are all set: the data set engine's join matches
     * two nulls, SQL does not.
     */
    private static final class NonNullKeyDataSet extends AbstractDataSet {

        private final DataSet source;

        private final String[] keyAliases;

        NonNullKeyDataSet(DataSet source, String[] keyAliases) {
            super("JoinQueryBuilder", source);
            this.source = source;
            this.keyAliases = keyAliases;
        }

        @Override
        protected RowMeta createTargetRowMeta() {
            return source.getRowMeta();
        }

        @Override
        protected InnerRowIterator createIterator() {
            RowMeta meta = source.getRowMeta();
            int[] keys = new int[keyAliases.length];
            for (int k = 0; k < keys.length; k++) {
                keys[k] = meta.getFieldIndex(keyAliases[k]);
            }
            Iterator<Row> rows = source.iterator();
            return new InnerRowIterator() {
                private Row next;

                @Override
                protected boolean _hasNext() {
                    while (next == null && rows.hasNext()) {
                        Row row = rows.next();
                        boolean complete = true;
                        for (int key : keys) {
                            if (row.get(key) == null) {
                                complete = false;
                                break;
                            }
                        }
                        if (complete) {
                            next = row;
                        }
                    }
                    return next != null;
                }

                @Override
                protected Row _next() {
                    if (!_hasNext()) {
                        return null;
                    }
                    Row row = next;
                    next = null;
                    return row;
                }
            };
        }
    }
}
