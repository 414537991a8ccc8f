/* Stand-in for the host platform's resource manager (kd.bos.dataentity.resource): texts are not localized here. */
package kd.bos.dataentity.resource;

/**
 * Localized texts. Only the default text exists here.
 */
public class ResManager {

    private ResManager() {
    }

    /** The text of the resource; here always the default text. */
    public static String loadKDString(String defaultText, String resourceId, String project, Object... args) {
        return defaultText;
    }
}
