package org.talend.ipaas.rt.dts.exception;

/**
 * Marks a data transfer failure that the exception mapper pairs with status 403. All three
 * constructors pass straight through to the parent.
 */
public class DataTransferForbiddenException extends DataTransferException {

    private static final long serialVersionUID = 1081355395716114349L;

    public DataTransferForbiddenException(String message) {
        super(message);
    }

    public DataTransferForbiddenException(Throwable cause) {
        super(cause);
    }

    public DataTransferForbiddenException(String message, Throwable cause) {
        super(message, cause);
    }
}
