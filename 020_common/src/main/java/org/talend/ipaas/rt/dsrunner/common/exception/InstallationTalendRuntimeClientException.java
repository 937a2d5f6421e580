/*
 * A TalendRuntimeClientException subtype for installation failures that formats its own message
 * with slf4j's MessageFormatter before passing it up, so callers can catch it alone or through its
 * parent type.
 */
package org.talend.ipaas.rt.dsrunner.common.exception;

import org.slf4j.helpers.MessageFormatter;

public class InstallationTalendRuntimeClientException extends TalendRuntimeClientException {

    /**
     * Fixed so the serialized form does not depend on a compiler-computed default.
     */
    private static final long serialVersionUID = 1L;

    public InstallationTalendRuntimeClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public InstallationTalendRuntimeClientException(String message, Object arg) {
        // The parent has no (String) constructor, so this call resolves to its varargs form with
        // an empty array; no placeholder is filled a second time and no cause is set.
        super(MessageFormatter.format(message, arg).getMessage());
    }

    public InstallationTalendRuntimeClientException(String message, Object arg1, Object arg2) {
        super(MessageFormatter.format(message, arg1, arg2).getMessage());
    }

    public InstallationTalendRuntimeClientException(String message, Object... args) {
        super(MessageFormatter.arrayFormat(message, args).getMessage());
    }

    public InstallationTalendRuntimeClientException(String message, Object arg, Throwable cause) {
        super(MessageFormatter.format(message, arg).getMessage(), cause);
    }

    public InstallationTalendRuntimeClientException(String message, Object arg1, Object arg2, Throwable cause) {
        super(MessageFormatter.format(message, arg1, arg2).getMessage(), cause);
    }

    public InstallationTalendRuntimeClientException(String message, Object[] args, Throwable cause) {
        super(MessageFormatter.arrayFormat(message, args).getMessage(), cause);
    }

}
