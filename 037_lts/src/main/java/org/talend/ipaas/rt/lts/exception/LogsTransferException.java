/*
 * Checked base exception declared by the admin and upload REST operations; the forbidden case
 * extends it.
 */
package org.talend.ipaas.rt.lts.exception;

/**
 * Checked exception that is thrown upon Logs-Transfer-Service exception.
 * 
 */
public class LogsTransferException extends Exception {
    private static final long serialVersionUID = 5228824840112564941L;

    public LogsTransferException(String message) {
        super(message);
    }

    /**
     * The message defaults to the cause's toString() result.
     */
    public LogsTransferException(Throwable cause) {
        super(cause);
    }

    public LogsTransferException(String message, Throwable cause) {
        super(message, cause);
    }
}
