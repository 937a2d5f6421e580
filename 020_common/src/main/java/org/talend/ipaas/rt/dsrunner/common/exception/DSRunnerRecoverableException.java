/*
 * Marks a DS runner failure as possibly recoverable by its type, giving callers a catch separate
 * from DSRunnerDefectiveException; every constructor passes its arguments unchanged to
 * DSRunnerException, which formats the message.
 */
package org.talend.ipaas.rt.dsrunner.common.exception;

/**
 * An exception representing a potentialy recoverable failure.
 */
public class DSRunnerRecoverableException extends DSRunnerException {

    public DSRunnerRecoverableException(String message, Throwable cause) {
        super(message, cause);
    }

    public DSRunnerRecoverableException(String message, Object arg) {
        super(message, arg);
    }

    public DSRunnerRecoverableException(String message, Object arg1, Object arg2) {
        super(message, arg1, arg2);
    }

    public DSRunnerRecoverableException(String message, Object... args) {
        super(message, args);
    }

    public DSRunnerRecoverableException(String message, Object arg, Throwable cause) {
        super(message, arg, cause);
    }

    public DSRunnerRecoverableException(String message, Object arg1, Object arg2, Throwable cause) {
        super(message, arg1, arg2, cause);
    }

    /**
     * Use this form to pass an argument array together with a cause; the varargs form records no
     * cause.
     */
    public DSRunnerRecoverableException(String message, Object[] args, Throwable cause) {
        super(message, args, cause);
    }

}
