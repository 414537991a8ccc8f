/*
 * Rewrites an equality or contains filter on a multilingual text property into an "in" filter on
 * primary keys, so that matching uses the current language's text. apply resolves the filter's
 * property path against the root object name, needTrans decides whether the filter qualifies,
 * getIDs runs a lookup query joining the entity's main table to its language table, and transfer
 * swaps the filter's property, operator and value in place. The QFilter passed in is mutated and
 * the same instance is returned. When the tenant's GLANG_TRANS_ENABLE setting is off, or the
 * filter is null, the filter is returned untouched.
 */
package kd.bos.orm.query.multi;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.bundle.BosRes;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.ORMException;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterHint;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.orm.query.privacy.PrivacyDataQuery;

public class QFilterGLanEqualAndLikeTransFunction implements Function<QFilter, QFilter> {

    private final String rootObjName;
    private final QContext ctx;
    private static final Log logger = LogFactory.getLog(QFilterGLanEqualAndLikeTransFunction.class);

    /**
     * Resolved by name in the static block below; if the class cannot be loaded, class
     * initialisation fails with a RuntimeException, so this function cannot be used at all.
     */
    private static final Class<?> entryProp;

    static {
        try {
            entryProp = Class.forName("kd.bos.entity.property.EntryProp");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public QFilterGLanEqualAndLikeTransFunction(String rootObjName, QContext ctx) {
        this.rootObjName = rootObjName;
        this.ctx = ctx;
    }

    @Override
    public QFilter apply(QFilter filter) {
        // Requires a RequestContext for the current thread, since the enable switch is read per
        // tenant.
        String tenantId = RequestContext.get().getTenantId();
        if (filter != null && ORMConfig.GLANG_TRANS_ENABLE.getBoolean(tenantId)) {
            String property = filter.getProperty();
            // The path splits at its last dot, e.g. root "bd_x" with property "group.name" gives
            // propertyName "name" and fullObjectName "bd_x.group", while plain "name" gives
            // "bd_x".
            int lastDotIndex = property.lastIndexOf('.');
            String propertyName = property;
            String fullObjectName = "";
            if (lastDotIndex != -1) {
                propertyName = property.substring(lastDotIndex + 1);
                fullObjectName = this.rootObjName + "." + property.substring(0, lastDotIndex);

            } else {
                fullObjectName = this.rootObjName;
            }
            EntityItem entityItem = ctx.getEntityItem(fullObjectName);
            // Captured before transfer overwrites the filter value, so the rebuilt value can keep
            // the original base data name and join property.
            MultiBaseDataFilterValue multiBaseDataFilterValue = null;
            if (filter.getValue() instanceof MultiBaseDataFilterValue) {
                multiBaseDataFilterValue = (MultiBaseDataFilterValue) filter.getValue();
            }
            if (!needTrans(filter, propertyName, entityItem, rootObjName, property)) {
                return filter;
            }
            transfer(filter, fullObjectName, propertyName, entityItem, multiBaseDataFilterValue);

            return filter;
        } else {
            return filter;
        }
    }

    private void transfer(QFilter filter, String fullObjectName, String propertyName, EntityItem entityItem,
                          MultiBaseDataFilterValue multiBaseDataFilterValue) {
        // When the lookup finds nothing, the filter is left exactly as it was and is still applied
        // to the original property.
        Object[] iDs = getIDs(filter, propertyName, entityItem, fullObjectName);
        if (iDs == null || iDs.length == 0) {
            return;
        }
        // The path relative to the root is rebuilt to target the primary key, e.g. "bd_x.group"
        // becomes "group.id" and "bd_x" becomes "id".
        String newProperty = fullObjectName;
        if (newProperty.startsWith(this.rootObjName)) {
            if (newProperty.equals(this.rootObjName)) {
                newProperty = "id";
            } else {
                newProperty = newProperty.substring(newProperty.indexOf(".") + 1) + ".id";
            }
        }
        Object value = iDs;
        // A multi base data value keeps its wrapper, and only its list is replaced by the found
        // IDs.
        if (multiBaseDataFilterValue != null) {
            List<Object> list = new ArrayList<>(Arrays.asList(iDs));
            value = new MultiBaseDataFilterValue(multiBaseDataFilterValue.getBaseDataName(),
                multiBaseDataFilterValue.getJoinProperty(), list);
        }
        filter.__setProperty(newProperty);
        filter.__setCP("in");
        filter.__setValue(value);
    }

    /**
     * Builds a query that selects the primary keys of rows whose text matches in the request
     * language, falling back to the main table. It also records fullObjectName in the context
     * before querying, even if no IDs come back.
     */
    private Object[] getIDs(QFilter filter, String propertyName, EntityItem entityItem, String fullObjectName) {
        IDataEntityType dt = entityItem.entityType;
        IDataEntityProperty dp = dt.getProperties().get(propertyName);
        String field = dp.getAlias();

        // entry properties are matched on the parent's primary key column
        if (entryProp.isAssignableFrom(dp.getClass())) {
            field = dp.getParent().getPrimaryKey().getAlias();
        }

        String selectField = dt.getPrimaryKey().getAlias();
        Class<?> selectFieldType = dt.getPrimaryKey().getPropertyType();
        String mainTable = dt.getAlias();
        // The entity type must expose a "multilanguagetext" collection property whose item type
        // has "localeid"; its item type's alias is the language table.
        ICollectionProperty localeProperty = (ICollectionProperty) dt.getProperties().get("multilanguagetext");
        String localeField = localeProperty.getItemType().getProperties().get("localeid").getAlias();
        String langTable = localeProperty.getItemType().getAlias();
        ctx.getgLanTransLanFullObjectNameSet().add(fullObjectName);

        StringBuilder sql = new StringBuilder(256);
        List<Object> plist = new LinkedList<>();
        String mainTableAlias = "A";
        String langTableAlias = "B";
        String mainTableWithAlias = mainTable + " " + mainTableAlias + " ";
        String langTableWithAlias = langTable + " " + langTableAlias + " ";
        String joinField = dt.getPrimaryKey().getAlias();
        // The resulting SQL has the shape "SELECT A.pk FROM main A LEFT JOIN lang B ON A.pk=B.pk
        // AND B.locale =? WHERE (...)". The LEFT JOIN keeps main rows that have no language row.
        sql.append("/*ORM*/ ").append("SELECT ").append(mainTableAlias).append('.').append(selectField)
            .append(" FROM ").append(mainTableWithAlias).append("LEFT JOIN ").append(langTableWithAlias).append(" ON ")
            .append(mainTableAlias).append(".").append(joinField).append('=').append(langTableAlias).append('.')
            .append(joinField).append(" AND ").append(langTableAlias).append('.').append(localeField).append(" =? ")
            .append("WHERE ").append("(");

        QFilterHint qFilterHint = filter.getQFilterHint();
        String cp = "";
        // Contains, start-with and end-with hints use the entity's like operator; a not-contains
        // hint only does so when the filter's own operator is already "like". Otherwise the
        // filter's operator, such as "=", is used unchanged.
        if (ORMUtil.isContains(qFilterHint) || ORMUtil.isStartWith(qFilterHint) || ORMUtil.isEndWith(qFilterHint)) {
            cp = ORMUtil.getLikeCP(dt);
        } else if (ORMUtil.isNotContains(qFilterHint) && filter.getCP().equals("like")) {
            cp = ORMUtil.getLikeCP(dt);
        } else {
            cp = filter.getCP();
        }
        //where条件的值分为两个部位：语言表匹配 + 主表兜底
        String mainTableField = mainTableAlias + "." + field;
        String langTableFiled = langTableAlias + "." + field;
        // A row matches when its language-table text matches. Otherwise it matches when that text
        // is null, empty or a single space (also the case when no language row was joined) and the
        // main-table text matches.
        String langField = String
            .format("%s %s ? OR ((%s IS NULL OR %s = '' OR %s = ' ') AND %s %s ?)", langTableFiled, cp,
                langTableFiled, langTableFiled, langTableFiled, mainTableField, cp);
        sql.append(langField);
        sql.append(" )");
        // Parameters follow the three placeholders in order: locale id, language-table value, then
        // main-table value.
        plist.add(ctx.getORMHint().getLang().toString());
        if (filter.getValue() instanceof MultiBaseDataFilterValue) {
            MultiBaseDataFilterValue multiBaseDataFilterValue = (MultiBaseDataFilterValue) filter.getValue();
            Object value = multiBaseDataFilterValue.getValue();
            plist.add(value);
            plist.add(value);
        } else {
            plist.add(filter.getOriginValue());
            plist.add(filter.getOriginValue());
        }

        // Index 0 is the locale id and is skipped. Only the two text values get the percent
        // wrapping, and only for a contains hint.
        if (ORMUtil.isContains(filter.getQFilterHint())) {
            for (int i = 1; i < plist.size(); i++) {
                plist.set(i, ORMUtil.transferAndAppendPercent(filter.getQFilterHint(), String.valueOf(plist.get(i)), dt));
            }
        }
        DBRoute dbRoute = ORMUtil.getRoute(ctx.getORMHint(), dt);
        // A primary key of any type other than String is read as a long.
        return DB.query(dbRoute, sql.toString(), plist.toArray(), rs -> parseField(rs, selectFieldType != String.class));
    }

    /**
     * Qualifies a filter only if every check passes. Any failure or exception returns false, so
     * apply returns the filter untouched.
     */
    private boolean needTrans(QFilter filter, String propertyName, EntityItem entityItem, String rootName,
                              String property) {
        String cp = filter.getCP();
        // must be = or a contains filter
        if (!cp.equalsIgnoreCase("=") && !ORMUtil.isContains(filter.getQFilterHint())) {
            return false;
        }
        // can not handle if first(1) = -> could made "1 = 1" just like "1"
        if ("1".equals(property) || filter.getValue() instanceof QEmptyValue) {
            return false;
        }
        // can not handle join filter
        if (filter.isJoinFilter() || filter.isJoinSQLFilter()) {
            return false;
        }
        // can not handle if is calc property
        if (filter.__getParsedProperty(ctx) != null && filter.__getParsedProperty(ctx).isExpress()) {
            return false;
        }
        // can not handle if is data privacy
        boolean privacyProperty =
            PrivacyDataQuery.isPrivacyProperty(ORMUtil.getColumnName(ctx, rootName, property), ORMUtil.getTableName(ctx, rootName, property));
        if (filter.__getParsedProperty(ctx) == null || privacyProperty) {
            return false;
        }
        try {
            if (entityItem == null || entityItem.entityType == null) {
                logger.error(String.format("entityItem is null, property: %s", propertyName));
                return false;
            }
            if (!entityItem.entityType.getProperties().containsKey(propertyName)) {
                logger.error(String.format("entityItem not contains property: %s", propertyName));
                return false;
            }
            // The final decision rests on ORMConfiguration classifying the property as a
            // multilingual type.
            if (ORMConfiguration.isGLPropertyType(entityItem.entityType, propertyName)) {
                return true;
            }
            return false;
        } catch (Exception e) {
            logger.error("error occur when needtrans executed, e.getMessage: %s" + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Collects primary keys into a HashSet, so duplicate keys produced by the join collapse into
     * one and the returned order follows set iteration, not row order.
     */
    private static Object[] parseField(ResultSet rs, boolean bLong) throws Exception {
        Set<Object> list = new HashSet<>();
        long count = 0;
        if (bLong) {
            while (rs.next()) {
                list.add(rs.getLong(1));
                // count counts rows, not distinct keys, and the check uses >=. With a limit of 3,
                // the third row read throws even if it repeats an earlier key.
                if (++count >= HugeInConfig.inMaxSize()) {
                    throw new ORMException(ORMException.excessiveInParameters, BosRes
                        .get("bos-ormengine", "HugeInConfig_0", "The size of In parameter exceed maxsize:{0}>{1}",
                            count, HugeInConfig.inMaxSize()));
                }
            }
        } else {
            while (rs.next()) {
                list.add(rs.getString(1));
                if (++count >= HugeInConfig.inMaxSize()) {
                    throw new ORMException(ORMException.excessiveInParameters, BosRes
                        .get("bos-ormengine", "HugeInConfig_0", "The size of In parameter exceed maxsize:{0}>{1}",
                            count, HugeInConfig.inMaxSize()));
                }
            }
        }
        // An empty array makes transfer leave the filter unchanged.
        if (list.size() == 0) {
            return new Object[0];
        }
        Object[] ret = new Object[list.size()];
        int i = 0;
        for (Object id : list) {
            ret[i++] = id;
        }
        return ret;
    }
}
