/*
 * Decides from JVM system properties and the sync configuration whether an entity's quick search
 * may use the search engine copy. The checks run cheapest first, and the first one that fails
 * returns false.
 */
package kd.bos.orm.datasync.agent;

import kd.bos.orm.datasync.DtsAccountPower;

/**
 * Whether an entity's quick search may be answered from its synchronised copy in the search
 * engine: the sync and query switches must be on, the account enabled and the entity configured.
 */
public final class DataSyncAgent {

    private DataSyncAgent() {
    }

    public static boolean isQueryEnable(String entityName) {
        // Both switches count as on when unset; any value other than "true" (case ignored) turns
        // them off.
        if (!Boolean.parseBoolean(System.getProperty("dts.sync.enable", "true"))
                || !Boolean.parseBoolean(System.getProperty("dts.query.enable", "true"))) {
            return false;
        }
        // Boolean.getBoolean is false when the property is unset, and DtsAccountPower always
        // answers false, so this check passes only when the all-account switch is set to true.
        if (!Boolean.getBoolean("dts.sync.allAccount.enable") && !DtsAccountPower.isAccountDtsEnable()) {
            return false;
        }
        String fields = DataSyncConfigCache.get().getFieldsByEntityName(entityName, "quicksearch");
        return fields != null && !fields.isEmpty();
    }
}
