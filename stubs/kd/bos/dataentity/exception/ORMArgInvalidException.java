/* Stand-in for the host platform's entity exceptions (kd.bos.dataentity.exception): an invalid argument. */
package kd.bos.dataentity.exception;

/**
 * An invalid argument given to the data layer.
 */
public class ORMArgInvalidException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param code the error code; nothing reads it, so it is not kept
     */
    public ORMArgInvalidException(String code, String message) {
        super(message);
    }
}
