/*
 * Base of the DS runner's own checked exceptions: constructors fill the "{}" placeholders of the
 * message with the arguments, in order, through slf4j's MessageFormatter and keep the resulting
 * text, plus the cause when one is given, e.g. format("Kar {} failed", "a.kar") gives "Kar a.kar
 * failed". The constructors are package-private, so only subclasses in this package can extend it.
 */
package org.talend.ipaas.rt.dsrunner.common.exception;

import org.slf4j.helpers.MessageFormatter;

/**
 * Base exception of the DS runner, with messages built from slf4j-style formats.
 */
public abstract class DSRunnerException extends Exception {

    /**
     * The message is kept as written, so a "{}" in it stays literal.
     */
    DSRunnerException(String message, Throwable cause) {
        super(message, cause);
    }

    DSRunnerException(String message, Object arg) {
        super(MessageFormatter.format(message, arg).getMessage());
    }

    DSRunnerException(String message, Object arg1, Object arg2) {
        super(MessageFormatter.format(message, arg1, arg2).getMessage());
    }

    DSRunnerException(String message, Object... args) {
        super(MessageFormatter.arrayFormat(message, args).getMessage());
    }

    DSRunnerException(String message, Object arg, Throwable cause) {
        super(MessageFormatter.format(message, arg).getMessage(), cause);
    }

    DSRunnerException(String message, Object arg1, Object arg2, Throwable cause) {
        super(MessageFormatter.format(message, arg1, arg2).getMessage(), cause);
    }

    DSRunnerException(String message, Object[] args, Throwable cause) {
        super(MessageFormatter.arrayFormat(message, args).getMessage(), cause);
    }

}
