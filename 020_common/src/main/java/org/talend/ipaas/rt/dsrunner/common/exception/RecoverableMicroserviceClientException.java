/*
 * A MicroserviceClientException subtype that lets callers pick out a possibly recoverable
 * microservice failure by its type; every constructor passes its arguments unchanged to the
 * parent, which does the formatting.
 */
package org.talend.ipaas.rt.dsrunner.common.exception;

public class RecoverableMicroserviceClientException extends MicroserviceClientException {

    public RecoverableMicroserviceClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public RecoverableMicroserviceClientException(String message, Object arg) {
        super(message, arg);
    }

    public RecoverableMicroserviceClientException(String message, Object arg1, Object arg2) {
        super(message, arg1, arg2);
    }

    /**
     * Chosen for three or more plain arguments; a trailing Throwable here is not recorded as the
     * cause, since the parent hands only text to Exception.
     */
    public RecoverableMicroserviceClientException(String message, Object... args) {
        super(message, args);
    }

    public RecoverableMicroserviceClientException(String message, Object arg, Throwable cause) {
        super(message, arg, cause);
    }

    public RecoverableMicroserviceClientException(String message, Object arg1, Object arg2, Throwable cause) {
        super(message, arg1, arg2, cause);
    }

    public RecoverableMicroserviceClientException(String message, Object[] args, Throwable cause) {
        super(message, args, cause);
    }

}
