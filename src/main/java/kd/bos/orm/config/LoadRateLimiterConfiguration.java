/*
 * Resolves per-form row and cell load limits for the current tenant. Each public getter asks
 * ThreadCache for a value under a key made of a prefix, the form id and the property key, and
 * passes a supplier that computes the limit. That computation starts from a default held in a
 * static map. The map is filled once from the RateLimiterDefValue.properties classpath resource. A
 * tenant system property then takes precedence, with the form-specific key tried before the plain
 * one.
 */
package kd.bos.orm.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SystemPropertyUtils;

public class LoadRateLimiterConfiguration {
    private static final Log log = LogFactory.getLog(LoadRateLimiterConfiguration.class);

    public static final String KEY_PREFIX = "loaddefaultratelimiterconfig_";
    private static final Map<String, String> limiterDefProps = new HashMap<>(30);
    public static final String LOAD_ROWS_LIMIT = "bos.load.rows.limit";
    //最大查询的行数限制
    private static final int LOAD_ROWS_LIMIT_DEFAULT = 1000000000;
    //    -- 最大缓存的数据量
    public static final String LOAD_CELLS_LIMIT = "bos.load.cells.limit";
    private static final int LOAD_CELLS_LIMIT_DEFAULT = 1000000000;
    public static final String SAVE_ROWS_LIMIT = "bos.save.rows.limit";
    public static final String SAVE_CELLS_LIMIT = "bos.save.cells.limit";

    public int getLoadRowSLimit(String formId){
        // The cache key includes the property key, so the row and cell limits for the same form
        // are cached apart.
        return ThreadCache.get(getThreadCacheKey(formId, LOAD_ROWS_LIMIT), () -> {
            return getLimitCount(formId, LOAD_ROWS_LIMIT);
        });
    }
    public int getLoadCellsLimit(String formId){
        return ThreadCache.get(getThreadCacheKey(formId, LOAD_CELLS_LIMIT), () -> {
            return getLimitCount(formId, LOAD_CELLS_LIMIT);
        });
    }

    /**
     * The resource default is replaced by the tenant property whenever that property is non-empty.
     * For example, a default of 5000 and a tenant value "200" give 200. A non-numeric tenant value
     * makes Integer.parseInt throw NumberFormatException.
     */
    private int getLimitCount(String formId, String mckey) {
        int limitCount = getDefValue(mckey);
        String mcvalue = getMCValue(formId, mckey);

        if (StringUtils.isNotEmpty(mcvalue)){
            limitCount = Integer.parseInt(mcvalue);
        }
        return limitCount;
    }

    /**
     * With formId "f" and key bos.load.rows.limit, it reads bos.load.rows.limit_f first and reads
     * bos.load.rows.limit only when that is empty. An empty formId skips straight to the plain
     * key.
     */
    private String getMCValue(String formId, String mckey) {
        String mcvalue = "";
        String code = RequestContext.get().getTenantCode();
        if(StringUtils.isNotEmpty(formId)){
            mcvalue = SystemPropertyUtils.getProptyByTenant(mckey + "_" + formId, code);
        }
        if(StringUtils.isEmpty(mcvalue)){
            mcvalue = SystemPropertyUtils.getProptyByTenant(mckey, code);
        }
        return mcvalue;
    }

    private String getThreadCacheKey(String formId, String mckey){
        // The prefix already ends in an underscore, so formId "f" gives
        // loaddefaultratelimiterconfig__f_bos.load.rows.limit, and a null formId puts the text
        // null in its place.
        return String.format("%s_%s_%s",KEY_PREFIX, formId, mckey);
    }

    private static synchronized int getResPropValue(String key) {
        String val = null;
        // The file is read lazily, and only while the map is empty; the class lock keeps other
        // threads from reading the map while it is filled. Entries with a blank key or value are
        // dropped, so a file with no usable entries is reread on every call.
        if (limiterDefProps.isEmpty()) {
            //初始化
            Properties prop = new Properties();
            String Filename = "RateLimiterDefValue.properties";
            try (InputStream input = LoadRateLimiterConfiguration.class.getClassLoader().getResourceAsStream(Filename)) {
                prop.load(new InputStreamReader(input, StandardCharsets.UTF_8));
                for (Map.Entry<Object, Object> it : prop.entrySet()) {
                    if (StringUtils.isNotBlank(it.getKey()) && StringUtils.isNotBlank(it.getValue())) {
                        limiterDefProps.put(it.getKey().toString(), it.getValue().toString());
                    }
                }
            } catch (IOException ex) {
                log.error(ex);
            }
        }
        val = limiterDefProps.get(key);

        // A key that is absent from the resource, or blank there, gives 0.
        int limit = 0;
        if (StringUtils.isNotBlank(val)) {
            limit = Integer.parseInt(val);
        }

        return limit;
    }

    public int getDefValue(String key){
        return getResPropValue(key);
    }
}
