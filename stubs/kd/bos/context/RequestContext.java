/* Stand-in for the host platform's request context (kd.bos.context): the tenant, account and language bound to the current thread. */
package kd.bos.context;

import kd.bos.lang.Lang;

/**
 * The context of the request a thread is serving. The host (or a test) binds one to each request
 * thread with {@link #set}; {@link #get} returns it, or null when none is bound.
 */
public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String tenantId;

    private String accountId;

    private String tenantCode;

    private Lang lang;

    public RequestContext() {
    }

    /**
     * @return the context bound to the current thread, or null
     */
    public static RequestContext get() {
        return CURRENT.get();
    }

    /**
     * Binds the context to the current thread; null unbinds.
     */
    public static void set(RequestContext rc) {
        if (rc == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(rc);
        }
    }

    /**
     * Binds a copy of the context to the current thread, typically a pool thread working for the
     * request. A null context unbinds.
     *
     * @return the bound copy, or null
     */
    public static RequestContext copyAndSet(RequestContext rc) {
        if (rc == null) {
            set(null);
            return null;
        }
        RequestContext copy = new RequestContext();
        copy.tenantId = rc.tenantId;
        copy.accountId = rc.accountId;
        copy.tenantCode = rc.tenantCode;
        copy.lang = rc.lang;
        set(copy);
        return copy;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
