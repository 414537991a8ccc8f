/*
 * Reads the big-IN settings from ConfigurationUtil on every call, with fixed defaults; nothing is
 * cached here. OptType names the two rewrite strategies, and getOptType maps the configured text
 * onto them.
 */
package kd.bos.orm.query.hugein;

import kd.bos.util.ConfigurationUtil;

/**
 * Settings of big IN lists: whether and how a long IN list is rewritten so its values no longer
 * travel as SQL parameters, from which size on, and the hard maximum of IN values.
 */
public final class HugeInConfig {

    /**
     * How a big IN list is rewritten.
     */
    public enum OptType {
        /** several smaller IN lists */
        split_in,
        /** a temp table joined to the query or read in a sub-query */
        temptable
    }

    private HugeInConfig() {
    }

    /**
     * Whether big IN lists are rewritten at all (default on, so that the threshold of
     * {@code ORMHint.setToTempTableSize} takes effect).
     */
    public static boolean isEnableOpt() {
        return ConfigurationUtil.getBoolean("orm.hugein.opt.enable", true);
    }

    public static OptType getOptType() {
        // The name matches in any case, e.g. TEMPTABLE or Split_In; an unknown name falls back to
        // temptable, the same as the default.
        String type = ConfigurationUtil.getString("orm.hugein.opt.type", OptType.temptable.name());
        for (OptType t : OptType.values()) {
            if (t.name().equalsIgnoreCase(type)) {
                return t;
            }
        }
        return OptType.temptable;
    }

    /**
     * The number of IN values from which the rewrite applies.
     */
    public static int inThreshold() {
        return ConfigurationUtil.getInteger("orm.hugein.threshold", 5000);
    }

    /**
     * The most IN values one query may carry.
     */
    public static int inMaxSize() {
        // Values below 2 are raised to 2, so a configured 0 gives 2.
        return Math.max(2, ConfigurationUtil.getInteger("orm.hugein.maxsize", 1000000));
    }
}
