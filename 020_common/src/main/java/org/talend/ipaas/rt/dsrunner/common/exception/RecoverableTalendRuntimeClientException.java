/*
 * A TalendRuntimeClientException subtype marking a possibly recoverable runtime failure; it
 * formats its own message with slf4j's MessageFormatter, then passes the text, and the cause when
 * given, to the parent.
 */
package org.talend.ipaas.rt.dsrunner.common.exception;

import org.slf4j.helpers.MessageFormatter;

public class RecoverableTalendRuntimeClientException extends TalendRuntimeClientException {

    private static final long serialVersionUID = 1L;

    public RecoverableTalendRuntimeClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public RecoverableTalendRuntimeClientException(String message, Object arg) {
        // The parent has no (String) constructor, so this resolves to its varargs form with an
        // empty array, which fills no placeholder again and sets no cause.
        super(MessageFormatter.format(message, arg).getMessage());
    }

    public RecoverableTalendRuntimeClientException(String message, Object arg1, Object arg2) {
        super(MessageFormatter.format(message, arg1, arg2).getMessage());
    }

    public RecoverableTalendRuntimeClientException(String message, Object... args) {
        super(MessageFormatter.arrayFormat(message, args).getMessage());
    }

    public RecoverableTalendRuntimeClientException(String message, Object arg, Throwable cause) {
        // After formatting here, the parent's (String, Throwable) constructor keeps the text
        // verbatim and sets the cause.
        super(MessageFormatter.format(message, arg).getMessage(), cause);
    }

    public RecoverableTalendRuntimeClientException(String message, Object arg1, Object arg2, Throwable cause) {
        super(MessageFormatter.format(message, arg1, arg2).getMessage(), cause);
    }

    public RecoverableTalendRuntimeClientException(String message, Object[] args, Throwable cause) {
        super(MessageFormatter.arrayFormat(message, args).getMessage(), cause);
    }

}
