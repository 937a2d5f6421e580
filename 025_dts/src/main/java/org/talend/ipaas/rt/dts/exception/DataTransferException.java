package org.talend.ipaas.rt.dts.exception;

/**
 * Checked exception of the data transfer service; the mapper pairs it with 500.
 */
public class DataTransferException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataTransferException(String message) {
        super(message);
    }

    /**
     * With only a cause, the message is the cause's toString(), or null when the cause is null.
     */
    public DataTransferException(Throwable cause) {
        super(cause);
    }

    public DataTransferException(String message, Throwable cause) {
        super(message, cause);
    }
}
