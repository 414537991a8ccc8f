/* Stand-in for the host platform's language library (kd.bos.lang): the supported languages; the name is the locale id. */
package kd.bos.lang;

import kd.bos.context.RequestContext;

/**
 * A language. name() and toString() give the locale id stored in multi-language tables.
 */
public enum Lang {
    zh_CN, en_US, zh_TW;

    /**
     * @return the language of the request context bound to this thread; zh_CN when none is bound
     *         or it has no language
     */
    public static Lang get() {
        RequestContext rc = RequestContext.get();
        if (rc == null || rc.getLang() == null) {
            return zh_CN;
        }
        return rc.getLang();
    }
}
