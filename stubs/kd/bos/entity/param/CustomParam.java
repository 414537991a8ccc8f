/* Stand-in for the host platform's parameter service (kd.bos.entity.param): a request for custom system parameters, created by name by the ORM. */
package kd.bos.entity.param;

import java.util.Set;

/**
 * The keys of the custom system parameters asked for.
 */
public class CustomParam {

    private final Set<String> keys;

    public CustomParam(Set<String> keys) {
        this.keys = keys;
    }

    public Set<String> getKeys() {
        return keys;
    }
}
