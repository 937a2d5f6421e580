/*
 * Marks a DS runner failure as non-recoverable by its type, so callers can catch it apart from
 * DSRunnerRecoverableException; each constructor only forwards to the matching DSRunnerException
 * constructor, which builds the message.
 */
package org.talend.ipaas.rt.dsrunner.common.exception;

/**
 * An exception representing an irrecoverable failure.
 * <p/>
 * Whenever this exception is thrown, it should be than considered as non recoverable.
 */
public class DSRunnerDefectiveException extends DSRunnerException {

    public DSRunnerDefectiveException(String message, Throwable cause) {
        super(message, cause);
    }

    public DSRunnerDefectiveException(String message, Object arg) {
        super(message, arg);
    }

    public DSRunnerDefectiveException(String message, Object arg1, Object arg2) {
        super(message, arg1, arg2);
    }

    /**
     * Chosen for three or more plain arguments; a Throwable passed here is not kept as the cause,
     * because the parent passes only the formatted text to Exception.
     */
    public DSRunnerDefectiveException(String message, Object... args) {
        super(message, args);
    }

    public DSRunnerDefectiveException(String message, Object arg, Throwable cause) {
        super(message, arg, cause);
    }

    public DSRunnerDefectiveException(String message, Object arg1, Object arg2, Throwable cause) {
        super(message, arg1, arg2, cause);
    }

    public DSRunnerDefectiveException(String message, Object[] args, Throwable cause) {
        super(message, args, cause);
    }

}
