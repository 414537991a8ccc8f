/* Stand-in for the host platform's cache library (kd.bos.cache): settings for a local memory cache. */
package kd.bos.cache;

/**
 * Settings of a local memory cache. The in-memory stand-in keeps them but does not enforce them.
 */
public class CacheConfigInfo {

    private int timeout;

    private int maxItemSize;

    public CacheConfigInfo() {
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * @param timeout seconds
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getMaxItemSize() {
        return maxItemSize;
    }

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }
}
