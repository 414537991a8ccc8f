/* Stand-in for the host platform's entity data model (kd.bos.dataentity): an out-parameter holder. */
package kd.bos.dataentity;

/**
 * Holds a value a method hands back through a parameter.
 */
public class RefObject<T> {

    private T value;

    public RefObject() {
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
