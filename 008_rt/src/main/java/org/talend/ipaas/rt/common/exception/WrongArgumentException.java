package org.talend.ipaas.rt.common.exception;

/**
 * Thrown by the ValidationUtilsBase validate* checks for an argument that is null, empty, blank,
 * negative or zero. Unchecked, like IllegalArgumentException which it extends.
 */
public class WrongArgumentException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    /**
     * The message is the only state; this class has no constructor that takes a cause.
     */
    public WrongArgumentException(String message) {
        super(message);
    }
}
