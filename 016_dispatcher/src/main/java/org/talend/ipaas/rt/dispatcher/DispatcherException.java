package org.talend.ipaas.rt.dispatcher;

/**
 * Failure of the dispatcher to select, start or stop a container.
 */
public class DispatcherException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Message only; no cause is chained.
     */
    public DispatcherException(String message) {
        super(message);
    }
}
