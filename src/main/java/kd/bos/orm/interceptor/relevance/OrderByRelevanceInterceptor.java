/*
 * Reorders a paged query's rows by how closely the order-by field matches a full-text match value.
 * handleLength copies the query parameters into backParam, decides whether relevance ordering
 * applies, picks the order field and finds its match value in an ftlike filter, then widens the
 * fetch by a configured factor. handleTop keeps top tied to the original page. postHandle can
 * union an extra exact-match query when the order is descending, then scores each row, sorts by
 * score and cuts back to the original fields and length. The fields set in handleLength are the
 * state the two later hooks read.
 */
package kd.bos.orm.interceptor.relevance;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.interceptor.AbstraceInterceptor;
import kd.bos.orm.interceptor.InnerParam;
import kd.bos.orm.query.QFilter;

public class OrderByRelevanceInterceptor extends AbstraceInterceptor {
    /**
     * Copy of the query parameters taken before the length is widened; handleTop and postHandle
     * read the original length, order-bys, filters and select fields from it.
     */
    private InnerParam backParam;
    /**
     * Field the score is computed against: "name" unless the query has exactly one order-by key,
     * whose first word then replaces it.
     */
    private String defaultOrderByname;
    /**
     * Set only when an ftlike filter lists defaultOrderByname; while null, handleTop and
     * postHandle leave the query and result alone.
     */
    private String matchValue;
    private boolean orderByRelevance = false;
    private static final Log logger = LogFactory.getLog(OrderByRelevanceInterceptor.class);

    /**
     * Turns relevance ordering on when the hint flag is true and ORMUtil.isOrderByRelevance
     * accepts the query's top and length; a null or false hint leaves the field as it was.
     */
    private void setOrderByRelevance(InnerParam param) {
        Boolean relevance = param.getHint().getOrderByRelevance();
        if (relevance != null
                && relevance.booleanValue()
                && ORMUtil.isOrderByRelevance(param.getTop(), param.getLength())) {
            orderByRelevance = true;
        }
    }

    @Override
    protected int handleLength(int length) {
        try {
            InnerParam param = getParam();
            // Copied first, so later hooks still see the caller's parameters after this method
            // changes the length.
            backParam = param.copy();
            setOrderByRelevance(param);
            String orderBy = param.getOrderBys();
            if (!orderByRelevance) {
                return length;
            }
            // default Name
            defaultOrderByname = "name";
            if (orderBy == null || orderBy.trim().length() <= 0){
                return length;
            }
            String[] orderbys = orderBy.split(",");
            //check orderBy
            if (orderbys.length > 1){
                return length;
            }
            // For example, the order-by "number desc" gives the field "number".
            defaultOrderByname = orderbys[0].split(" ")[0];
            //search from filters
            String matchValue = getMatchValueAndModifyQFilter(param.getFilters());
            if (matchValue == null){
                return length;
            }
            this.matchValue = matchValue;
            //get factor
            int factor = Integer.parseInt(ORMUtil.getSystemParam("orm_opt_relevance_factor", "2"));
            //modify length
            return length * factor;
        } catch (Exception e) {
            // Any failure keeps the length the caller asked for.
            logger.error("handle length error", e);
            // do nothing
            return length;
        }
    }

    @Override
    protected int handleTop(int top) {
        if (orderByRelevance && matchValue != null) {
            // Uses the unwidened length from backParam: from 20 and length 10 give top 30. A
            // negative length leaves top unchanged.
            int length = backParam.getLength();
            if (length >= 0) {
                return getParam().getFrom() + length;
            }
        }
        return top;
    }

    @Override
    public DataSet postHandle(DataSet dataSet) {
        AtomicBoolean hasIterate = new AtomicBoolean(false);
        try {
            if (matchValue == null || !orderByRelevance){
                return dataSet;
            }
            // Only the first order-by key counts; a trailing "desc", as in "name desc", adds the
            // exact-match query below.
            String[] orderBy = backParam.getOrderBys().split(",")[0].split(" ");
            if (orderBy.length > 1 && "desc".equalsIgnoreCase(orderBy[orderBy.length - 1])){
                //init main query
                for (QFilter filter : backParam.getFilters()){
                    if (filter != null) {
                        if ("ftlike".equals(filter.getCP().toLowerCase(Locale.ENGLISH))){
                            buildQFilter(filter);
                        }
                        List<QFilter.QFilterNest> nests = filter.getNests(true);
                        for (QFilter.QFilterNest nest : nests){
                            QFilter nestFilter = nest.getFilter();
                            if (nestFilter == null){
                                continue;
                            }
                            if ("ftlike".equals(nestFilter.getCP().toLowerCase(Locale.ENGLISH))){
                                buildQFilter(nestFilter);
                            }
                        }
                    }
                }
                // The extra query uses the rewritten filters with the original order and length;
                // union then distinct merges its rows with the fetched ones without repeats.
                DataSet equalDataSet = ORM.create().queryDataSet("OrderByRelevanceInterceptor", backParam.getEntityName(),
                        backParam.getSelectFields(), backParam.getFilters(), backParam.getOrderBys(), backParam.getLength());

                dataSet = dataSet.union(equalDataSet).distinct();
            }
            return orderByRelevance(dataSet, defaultOrderByname, matchValue, hasIterate);
        } catch (Exception e) {
            logger.error("handle dataset error", e);
            // Once rows have been read, dataSet can no longer be returned whole, so the error is
            // rethrown; before that, the untouched dataSet is returned.
            if (hasIterate.get()){
                throw e;
            }
            return dataSet;
        }
    }

    private String getMatchValueAndModifyQFilter(QFilter[] filters){
        for (QFilter filter : filters){
            if (filter != null) {
                if ("ftlike".equals(filter.getCP().toLowerCase(Locale.ENGLISH))){
                    String matchValue = getMatchValue(filter);
                    if (matchValue != null){
                        return matchValue;
                    }
                }
                List<QFilter.QFilterNest> nests = filter.getNests(true);
                for (QFilter.QFilterNest nest : nests){
                    QFilter nestFilter = nest.getFilter();
                    if (nestFilter != null && "ftlike".equals(nestFilter.getCP().toLowerCase(Locale.ENGLISH))){
                        String matchValue = getMatchValue(nestFilter);
                        if (matchValue != null){
                            return matchValue;
                        }
                    }
                }
            }
        }
        return null;
    }

    private String getMatchValue(QFilter filter){
        String originValue = (String)filter.getOriginValue();
        // Only property "1" carries the "properties#values" form: names come before the first '#',
        // and values after it are split on the backspace character, of which only the first is
        // used. A value without '#' makes substring throw.
        if ("1".equals(filter.getProperty())){
            int p = originValue.indexOf("#");
            String[] properties = originValue.substring(0, p).split(",");
            String[] values = originValue.substring(p + 1).split("\b");
            for (String property : properties){
                if (defaultOrderByname.equalsIgnoreCase(property)){
                    return values[0];
                }
            }
        }
        return null;
    }

    private DataSet orderByRelevance(DataSet origionDataSet, String defaultOrderByname, String matchValue, AtomicBoolean hasIterate){
        // With no column for the order field there is nothing to score, so rows keep the database
        // order.
        if (!containsOrderByName(origionDataSet, defaultOrderByname)){
            //query does not include orderByname,ignore it
            return origionDataSet;
        }
        RowMeta rowMeta = origionDataSet.getRowMeta();
        Field[] fields = rowMeta.getFields();
        Field[] newFields = new Field[fields.length + 1];
        for (int i = 0; i < fields.length; i++){
            newFields[i] = fields[i];
        }
        newFields[newFields.length - 1] = new Field("relevancescore", DataType.DoubleType);
        RowMeta newRowMeta = new RowMeta(newFields);
        List<Object[]> valueList = new ArrayList<>(10);
        // Reads every row into memory and adds its score as an extra double column; hasIterate
        // records that dataSet has been consumed.
        while (origionDataSet.hasNext()){
            Row row = origionDataSet.next();
            Object[] values = new Object[newFields.length];
            for (int i = 0; i < fields.length; i++){
                values[i] = row.get(fields[i].getAlias());
            }
            values[values.length - 1] = RelativeScoreSort.computeScore(row.getString(defaultOrderByname), matchValue);
            valueList.add(values);
            hasIterate.set(true);
        }
        // Sorts by score descending, projects back to the original select fields (dropping
        // relevancescore) and trims to the original length, undoing the widening from
        // handleLength.
        return Algo.create("Relevance").createDataSet(valueList, newRowMeta)
                .orderBy(new String[]{"relevancescore desc"}).select(backParam.getSelectFields()).top(backParam.getLength());
    }

    private void buildQFilter(QFilter filter){
        // Only the "properties#values" form (property "1") names properties, as in getMatchValue.
        if (!"1".equals(filter.getProperty())){
            return;
        }
        String originValue = (String)filter.getOriginValue();
        int p = originValue.indexOf("#");
        String[] properties = originValue.substring(0, p).split(",");
        String[] values = originValue.substring(p + 1).split("\b");
        // The filter is masked when any listed property equals the order field, ignoring case.
        boolean exists  = false;
        for (String property : properties){
            if (defaultOrderByname.equalsIgnoreCase(property)){
                //mask current
                filter.maskCurrent();
                exists = true;
            }
        }
        // ORs equality tests of every listed property against the first value and nests them with
        // AND; "name,number#abc" gives name = 'abc' OR number = 'abc'.
        QFilter tempQFilter = null;
        if (exists){
            for (String property : properties){
                if (tempQFilter == null){
                    tempQFilter = new QFilter(property, "=", values[0]);
                }else{
                    tempQFilter.or(new QFilter(property, "=", values[0]));
                }
            }
        }
        if (tempQFilter != null){
            filter.addFirstNest(tempQFilter, "AND");
        }
    }


    private boolean containsOrderByName(DataSet origionDataSet, String defaultOrderByname){
        Field field = origionDataSet.getRowMeta().getField(defaultOrderByname, false);
        return field != null;
    }
}
