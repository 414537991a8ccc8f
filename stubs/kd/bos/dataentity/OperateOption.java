/* Stand-in for the host platform's entity data model (kd.bos.dataentity): the options of an operation. */
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/**
 * Named string variables passed along with an operation such as a save, e.g.
 * "bos.save.rows.limit".
 */
public class OperateOption {

    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    /** The variable's value, or defaultValue when it is not set. */
    public String getVariableValue(String name, String defaultValue) {
        String value = variables.get(name);
        return value == null ? defaultValue : value;
    }
}
