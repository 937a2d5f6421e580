/*
 * Checked exception for failures when calling the Talend runtime platform API, and the parent of
 * its installation and recoverable subtypes; constructors fill the message's "{}" placeholders
 * with slf4j's MessageFormatter and keep the cause when one is given.
 */
package org.talend.ipaas.rt.dsrunner.common.exception;

import org.slf4j.helpers.MessageFormatter;

/**
 * An exception that may occurs when interacting with the "talend runtime platform" api.
 */
public class TalendRuntimeClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public TalendRuntimeClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public TalendRuntimeClientException(String message, Object arg) {
        super(MessageFormatter.format(message, arg).getMessage());
    }

    public TalendRuntimeClientException(String message, Object arg1, Object arg2) {
        super(MessageFormatter.format(message, arg1, arg2).getMessage());
    }

    /**
     * Also receives every single-String super call from the subclasses, which arrives with an
     * empty array, so no placeholder is filled.
     */
    public TalendRuntimeClientException(String message, Object... args) {
        super(MessageFormatter.arrayFormat(message, args).getMessage());
    }

    public TalendRuntimeClientException(String message, Object arg, Throwable cause) {
        super(MessageFormatter.format(message, arg).getMessage(), cause);
    }

    /**
     * Arguments beyond the placeholders are ignored, and placeholders with no argument remain
     * literal.
     */
    public TalendRuntimeClientException(String message, Object arg1, Object arg2, Throwable cause) {
        super(MessageFormatter.format(message, arg1, arg2).getMessage(), cause);
    }

    public TalendRuntimeClientException(String message, Object[] args, Throwable cause) {
        super(MessageFormatter.arrayFormat(message, args).getMessage(), cause);
    }

}
