package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import kd.bos.orm.query.QFilter;

/**
 * JOIN 查询信息: the main (left-most) entity and the entities joined to it one after another, each
 * with its own select list and filters, plus ordering and a row limit.
 */
public class JoinQueryParameter {

    /**
     * One entity of the join.
     */
    public static class JoinEntity {
        private final String joinType;
        private final String entityName;
        private final String selectFields;
        private final QFilter[] filters;
        private final String[] leftFields;
        private final String[] rightFields;

        JoinEntity(String joinType, String entityName, String selectFields, QFilter[] filters, String[] leftFields,
                String[] rightFields) {
            this.joinType = joinType;
            this.entityName = entityName;
            this.selectFields = selectFields;
            this.filters = filters;
            this.leftFields = leftFields;
            this.rightFields = rightFields;
        }

        /**
         * "inner" or "left" (lower case); null for the main entity.
         */
        public String getJoinType() {
            return joinType;
        }

        public String getEntityName() {
            return entityName;
        }

        public String getSelectFields() {
            return selectFields;
        }

        public QFilter[] getFilters() {
            return filters;
        }

        /**
         * The columns of the rows joined so far (select aliases of the entities before this one)
         * that are matched with {@link #getRightFields()}.
         */
        public String[] getLeftFields() {
            return leftFields;
        }

        /**
         * The properties of this entity matched with {@link #getLeftFields()}, pair by pair; they
         * need not be among its select fields.
         */
        public String[] getRightFields() {
            return rightFields;
        }
    }

    private final List<JoinEntity> entities = new ArrayList<>();

    private String orderBy;

    private int top = -1;

    /**
     * @param entityName the main entity
     * @param selectFields its fields, as in ORM.queryDataSet
     * @param filters its filters
     */
    public JoinQueryParameter(String entityName, String selectFields, QFilter[] filters) {
        entities.add(new JoinEntity(null, entityName, selectFields, filters, null, null));
    }

    /**
     * Joins one more entity to the rows joined so far on leftField = rightField.
     *
     * @param joinType "inner" or "left" (any case)
     * @param leftField a column of the rows joined so far (a select alias of an earlier entity)
     * @param rightField a property of the joined entity
     */
    public JoinQueryParameter join(String joinType, String entityName, String selectFields, QFilter[] filters,
            String leftField, String rightField) {
        return join(joinType, entityName, selectFields, filters, new String[] { leftField }, new String[] { rightField });
    }

    /**
     * Joins one more entity on several field pairs (leftFields[i] = rightFields[i]).
     */
    public JoinQueryParameter join(String joinType, String entityName, String selectFields, QFilter[] filters,
            String[] leftFields, String[] rightFields) {
        if (leftFields == null || rightFields == null || leftFields.length == 0 || leftFields.length != rightFields.length) {
            throw new IllegalArgumentException("join fields must be given in pairs");
        }
        String type = joinType == null ? "" : joinType.trim().toLowerCase(Locale.ENGLISH);
        if (!"inner".equals(type) && !"left".equals(type)) {
            throw new IllegalArgumentException("join type must be inner or left: " + joinType);
        }
        entities.add(new JoinEntity(type, entityName, selectFields, filters, leftFields, rightFields));
        return this;
    }

    /**
     * The main entity first, then the joined entities in join order.
     */
    public List<JoinEntity> getEntities() {
        return Collections.unmodifiableList(entities);
    }

    /**
     * Ordering of the joined result: comma-separated {@code column [asc|desc]} items over its
     * columns.
     */
    public String getOrderBy() {
        return orderBy;
    }

    public JoinQueryParameter setOrderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    /**
     * Row limit of the joined result; negative means no limit.
     */
    public int getTop() {
        return top;
    }

    public JoinQueryParameter setTop(int top) {
        this.top = top;
        return this;
    }
}
