/* Stand-in for the host platform's session library (kd.bos.session): per-tenant properties read from JVM system properties. */
package kd.bos.session;

import kd.bos.util.ConfigurationUtil;

/**
 * Per-tenant properties. A tenant's value is the system property "tenant_key"; when that is unset
 * or blank the global property "key" is used.
 */
public final class SystemPropertyUtils {

    private SystemPropertyUtils() {
    }

    /**
     * @return the tenant's value, else the global value, else null
     */
    public static String getProptyByTenant(String key, String tenant) {
        if (tenant != null && tenant.length() > 0) {
            String value = System.getProperty(tenant + "_" + key);
            if (value != null && value.trim().length() > 0) {
                return value;
            }
        }
        return System.getProperty(key);
    }

    /**
     * @return the tenant's or global value parsed as a boolean; the default when both are blank
     */
    public static boolean getBooleanExt(String tenantId, String key, boolean defaultValue) {
        return ConfigurationUtil.getBoolean(key, defaultValue, tenantId);
    }
}
