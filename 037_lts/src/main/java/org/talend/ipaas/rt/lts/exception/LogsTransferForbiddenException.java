/*
 * Subtype of LogsTransferException for forbidden operations, so handlers and throws clauses for
 * the base type also cover it; the mapper pairs it with status 403.
 */
package org.talend.ipaas.rt.lts.exception;

/**
 * Exception that is thrown upon forbidden operation in the Logs-Transfer-Service.
 * 
 */
public class LogsTransferForbiddenException extends LogsTransferException {

    private static final long serialVersionUID = -1650102129301873025L;

    public LogsTransferForbiddenException(String message) {
        super(message);
    }

    public LogsTransferForbiddenException(Throwable cause) {
        super(cause);
    }

    public LogsTransferForbiddenException(String message, Throwable cause) {
        super(message, cause);
    }

}
