package org.talend.ipaas.rt.talendruntime.client;

/**
 * TalendRuntimeClientException is an exception for failures of the talend
 * runtime client.
 *
 */
public class TalendRuntimeClientException extends Exception {

    /**
     * Fixed serial version. Change it only if serialized instances must stop being compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     */
    public TalendRuntimeClientException() {
    }

    /**
     * Constructor.
     * @param s the message.
     */
    public TalendRuntimeClientException(String s) {
        super(s);
    }

    /**
     * Constructor.
     * @param throwable the wrapped throwable.
     */
    public TalendRuntimeClientException(Throwable throwable) {
        // With no explicit message, the message becomes the wrapped throwable's toString(), or
        // null when the throwable is null.
        super(throwable);
    }

    /**
     * Constructor.
     * @param s the message.
     * @param throwable the wrapped throwable.
     */
    public TalendRuntimeClientException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
