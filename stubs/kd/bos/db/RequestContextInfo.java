/* Stand-in for the host platform's data-access view of the request context (kd.bos.db.RequestContextInfo):
 * reads the kd.bos.context.RequestContext bound to the current thread. */
package kd.bos.db;

import kd.bos.context.RequestContext;

/**
 * The request context of the current thread, as the data-access layer sees it.
 */
public final class RequestContextInfo {

    private final RequestContext context;

    private RequestContextInfo(RequestContext context) {
        this.context = context;
    }

    /**
     * @return the view of the context bound to the current thread (its values are null when none is
     *         bound)
     */
    public static RequestContextInfo get() {
        return new RequestContextInfo(RequestContext.get());
    }

    public String getAccountId() {
        return context == null ? null : context.getAccountId();
    }
}
