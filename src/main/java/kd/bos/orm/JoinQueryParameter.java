/*
 * Describes a join query built one call at a time. The constructor records the main entity; each
 * join call appends one more entity with its normalized join type and the pair of fields it is
 * matched on; setOrderBy and setTop set options for the whole result. Entities keep their call
 * order, so a joined entity can only match against columns of the entities added before it.
 * Nothing is executed here, and the list is exposed read-only through getEntities.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import kd.bos.orm.query.QFilter;

/**
 * A join query: the main (left-most) entity and the entities joined to it one after another, each
 * with its own select list and filters, plus ordering and a row limit.
 */
public class JoinQueryParameter {

    /**
     * One entity of the join.
     */
    public static class JoinEntity {
        /**
         * All fields are final and set only by the package-private constructor, which
         * JoinQueryParameter calls.
         */
        private final String joinType;
        private final String entityName;
        private final String selectFields;
        /**
         * The filters array is stored as given, not copied; the main entity has null leftField and
         * rightField.
         */
        private final QFilter[] filters;
        private final String leftField;
        private final String rightField;

        JoinEntity(String joinType, String entityName, String selectFields, QFilter[] filters, String leftField,
                String rightField) {
            this.joinType = joinType;
            this.entityName = entityName;
            this.selectFields = selectFields;
            this.filters = filters;
            this.leftField = leftField;
            this.rightField = rightField;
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
         * The column of the rows joined so far (a select alias of an entity before this one) that is
         * matched with {@link #getRightField()}.
         */
        public String getLeftField() {
            return leftField;
        }

        /**
         * The property of this entity matched with {@link #getLeftField()}; it need not be among its
         * select fields.
         */
        public String getRightField() {
            return rightField;
        }
    }

    /**
     * Index 0 always holds the main entity added by the constructor, because join only appends
     * after it.
     */
    private final List<JoinEntity> entities = new ArrayList<>();

    private String orderBy;

    /**
     * Stays -1, meaning no limit, until setTop is called.
     */
    private int top = -1;

    /**
     * @param entityName the main entity
     * @param selectFields its fields, as in ORM.queryDataSet
     * @param filters its filters
     */
    public JoinQueryParameter(String entityName, String selectFields, QFilter[] filters) {
        // A null join type is what marks the main entity.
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
        // Both match fields are required; the call fails before anything is added to the list.
        if (leftField == null || rightField == null) {
            throw new IllegalArgumentException("join fields must be given in pairs");
        }
        // Case and surrounding spaces are ignored, so " Inner " becomes "inner". A null type
        // becomes "" and fails the check below, as do "right" and "full".
        String type = joinType == null ? "" : joinType.trim().toLowerCase(Locale.ENGLISH);
        if (!"inner".equals(type) && !"left".equals(type)) {
            throw new IllegalArgumentException("join type must be inner or left: " + joinType);
        }
        // The normalized lower-case type is stored, not the caller's spelling.
        entities.add(new JoinEntity(type, entityName, selectFields, filters, leftField, rightField));
        return this;
    }

    /**
     * The main entity first, then the joined entities in join order.
     */
    public List<JoinEntity> getEntities() {
        // A view rather than a copy: later join calls show through the returned list, but callers
        // cannot add or remove entities through it.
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
        // Stored unchecked; null means no ordering was set.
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
        // Stored unchecked; any negative value means no limit, while 0 is a limit and not "none".
        this.top = top;
        return this;
    }
}
