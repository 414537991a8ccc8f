/* Stand-in for the host platform's entity exceptions (kd.bos.dataentity.exception): an invalid argument. */
package kd.bos.dataentity.exception;

/**
 * An invalid argument given to the data layer.
 */
public class ORMArgInvalidException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String code;

    public ORMArgInvalidException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
