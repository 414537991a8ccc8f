/* Stand-in for the host platform's system parameter service (kd.bos.servicehelper.parameter), called by name by the ORM: parameters are the values a caller sets here. */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.CustomParam;

/**
 * System parameters. Values exist only when a caller sets them through
 * {@link #setCustomParameter(String, String)}.
 */
public class SystemParamServiceHelper {

    private static final Map<String, String> PARAMETERS = new ConcurrentHashMap<>();

    private SystemParamServiceHelper() {
    }

    /** The values of the requested keys that are set, by key; empty when none is. */
    public static Map<String, String> loadCustomParameterFromCache(CustomParam param) {
        Map<String, String> result = new HashMap<>();
        for (String key : param.getKeys()) {
            String value = PARAMETERS.get(key);
            if (value != null) {
                result.put(key, value);
            }
        }
        return result;
    }

    /** Sets a parameter; a null value removes it. */
    public static void setCustomParameter(String key, String value) {
        if (value == null) {
            PARAMETERS.remove(key);
        } else {
            PARAMETERS.put(key, value);
        }
    }
}
