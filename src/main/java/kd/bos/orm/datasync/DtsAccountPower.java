/*
 * Reports every account as having no data sync, so DataSyncAgent passes its account check only
 * through dts.sync.allAccount.enable.
 */
package kd.bos.orm.datasync;

/**
 * Whether the current account has data synchronisation (to the search engine) switched on. No data
 * sync service runs with this library, so no account has it.
 */
public final class DtsAccountPower {

    private DtsAccountPower() {
    }

    public static boolean isAccountDtsEnable() {
        return false;
    }
}
