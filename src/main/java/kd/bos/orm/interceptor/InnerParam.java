/*
 * Carries the parameters of an ORM query: entity, select fields, filters, group-bys, havings,
 * order-bys, a primary-key flag, a hint and the length, top and from values. Code outside the
 * package can read every field but can set only top and from; all other setters are
 * package-private. copy produces a new instance with its own filter arrays.
 */
package kd.bos.orm.interceptor;

import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class InnerParam {
    private String entityName;
    private String selectFields;
    private QFilter[] filters;
    private String groupBys;
    private QFilter[] havings;
    private String orderBys;
    private boolean shouldSelectPK;
    private ORMHint hint;
    private int length;
    private int top;
    private int from;

    /**
     * This constructor leaves hint null and length, top and from at zero.
     */
    public InnerParam(String entityName, String selectFields, QFilter[] filters, String groupBys, QFilter[] havings, String orderBys, boolean shouldSelectPK) {
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
        this.groupBys = groupBys;
        this.havings = havings;
        this.orderBys = orderBys;
        this.shouldSelectPK = shouldSelectPK;
    }

    public InnerParam(String entityName, String selectFields, QFilter[] filters, String groupBys, QFilter[] havings, String orderBys, boolean shouldSelectPK, ORMHint hint, int length, int top, int from) {
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
        this.groupBys = groupBys;
        this.havings = havings;
        this.orderBys = orderBys;
        this.shouldSelectPK = shouldSelectPK;
        this.hint = hint;
        this.length = length;
        this.top = top;
        this.from = from;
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

    public String getGroupBys() {
        return groupBys;
    }

    public QFilter[] getHavings() {
        return havings;
    }

    public String getOrderBys() {
        return orderBys;
    }

    void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    void setGroupBys(String groupBys) {
        this.groupBys = groupBys;
    }

    void setHavings(QFilter[] havings) {
        this.havings = havings;
    }

    void setOrderBys(String orderBys) {
        this.orderBys = orderBys;
    }

    public boolean isShouldSelectPK() {
        return shouldSelectPK;
    }

    void setShouldSelectPK(boolean shouldSelectPK) {
        this.shouldSelectPK = shouldSelectPK;
    }

    public ORMHint getHint() {
        return hint;
    }

    void setHint(ORMHint hint) {
        this.hint = hint;
    }

    public int getLength() {
        return length;
    }

    void setLength(int length) {
        this.length = length;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    /**
     * Builds new filter and having arrays whose non-null entries are __copy(true) copies, so
     * changing a filter on the copy leaves this object's filters alone. The strings and the hint
     * reference are passed across unchanged.
     */
    public InnerParam copy(){
        QFilter[] newFilters = null;
        // The index advances for null entries too, so nulls keep their slots; filters [a, null, b]
        // become [copy of a, null, copy of b].
        int i = 0;
        if(filters != null){
            newFilters = new QFilter[filters.length];
            for(QFilter filter : filters){
                if(filter != null){
                    newFilters[i] = filter.__copy(true);
                }
                i++;
            }
        }

        i = 0;
        QFilter[] newHavingFilters = null;
        if(havings != null){
            newHavingFilters = new QFilter[havings.length];
            for(QFilter filter : havings){
                if(filter != null){
                    newHavingFilters[i] = filter.__copy(true);
                }
                i++;
            }
        }

        return new InnerParam(entityName, selectFields, newFilters, groupBys, newHavingFilters,
                orderBys, shouldSelectPK, hint, length, top, from);
    }
}
