/* Stand-in for the host platform's cache library (kd.bos.cache): settings for a local memory cache. */
package kd.bos.cache;

/**
 * Settings of a local memory cache. The in-memory stand-in does not enforce them, so it does not
 * keep them.
 */
public class CacheConfigInfo {

    public CacheConfigInfo() {
    }

    /**
     * @param timeout seconds
     */
    public void setTimeout(int timeout) {
    }

    public void setMaxItemSize(int maxItemSize) {
    }
}
